/*
 * Gives the signed-in user a shareable short Firebase Dynamic Link the first time it is needed. It
 * reads the cached user map from AppSingleton and returns if a deep link is already there.
 * Otherwise it builds an https URL carrying the user id and wraps it in a dynamic link with
 * Android, iOS and social-preview settings. It then requests the short form asynchronously. On
 * success, the short URL is written to the user's Firestore data under the deep-link key.
 */
package com.cybetia.kacylove.tools.Divers;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseLogin;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;

import java.util.HashMap;
import java.util.Map;

public class DeepLinkObject {

   /**
    * context is final because the completion callback uses it after this method has returned.
    */
   public static void generatedIfNeed(final Context context){
       AppSingleton appSingleton = AppSingleton.getInstance(context);
       // The values are cast to String, so a non-String entry under either key throws
       // ClassCastException.
       String deeplink = (String) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_DEEP_LINK);
       String userName = (String) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_FIRST_NAME);

       // only generate a link when the user has none yet
       if (deeplink == null) {

           Uri.Builder builder = new Uri.Builder();
           builder.scheme("https")
                   .authority(AppSingleton.WEB_SITE_AUTORITY)
                   .appendQueryParameter(AppSingleton.SHARE_ID_USER, MyFirebaseLogin.getUserId());
           Uri deepLink = builder.build();

           // The Android minimum is an integer app version code, and the iOS minimum is a version
           // string.
           DynamicLink.Builder builder2 = FirebaseDynamicLinks.getInstance()
                   .createDynamicLink()
                   .setLink(deepLink)
                   .setDomainUriPrefix(AppSingleton.DYNAMIC_LINK)
                   .setAndroidParameters(
                           new DynamicLink.AndroidParameters.Builder(AppSingleton.ANDROID_SCHEME)
                                   .setMinimumVersion(1)
                                   .build())
                   .setIosParameters(
                           new DynamicLink.IosParameters.Builder(AppSingleton.IOS_SCHEME)
                                   .setMinimumVersion("1.0.0")
                                   .build())
                   .setSocialMetaTagParameters(
                           new DynamicLink.SocialMetaTagParameters.Builder()
                                   .setTitle("Romantic-Agency")
                                   .setDescription("Telecharger bla bla")
                                   .setImageUrl(Uri.parse("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/public%2Flogo_romantic_agency.png?alt=media"))
                                   .build());
           Uri dynamicLinkUri = builder2.buildDynamicLink().getUri();
           // Shortening is a network request; this method returns at once and the link is stored
           // later from the callback, if at all.
           Task<ShortDynamicLink> shortTask = builder2.buildShortDynamicLink().addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
               @Override
               public void onComplete(Task<ShortDynamicLink> task) {
                   // When shortening fails, nothing is written and no error is reported.
                   if (task.isSuccessful()) {
                       Uri shortDynamicLinkUri = task.getResult().getShortLink();
                       String stringShort = shortDynamicLinkUri.toString();

                       // The map carries only the deep-link key, so only that value is handed to
                       // updateUserData.
                       Map<String,Object> map = new HashMap<>();
                       map.put(FirebaseConstants.DATABASE_USER_DEEP_LINK, stringShort);
                       // The error string passed back from the update is ignored.
                       MyFirestore.updateUserData(context, map,new MyFirestore.MyCallbackEdit() {
                           @Override
                           public void callBack(String error) {
                           }
                       });
                   }
               }
           });
       }
    }
}
