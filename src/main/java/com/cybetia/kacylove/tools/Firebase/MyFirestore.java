/*
 * Wraps Cloud Firestore reads, writes and live listeners for the app's users, profiles, visits,
 * actions, discussions, chat messages, images, videos, credits, subscriptions, reports and
 * notifications. Most methods build a document path or query from FirebaseConstants and the
 * signed-in user's id from MyFirebaseLogin.getUserId(), start an asynchronous task, and report
 * back through one of the four callback interfaces at the end, where a null error means success.
 * Several writes also change AppSingleton's userMap cache before the server write, and the profile
 * queries read the user's country, city, sex and search preferences from that cache, so it has to
 * be loaded first. Each discussion document is named by disucussionId for a pair of users, which
 * ties the discussion read, likes, chat, blocking and match flags to one document per pair.
 */
package com.cybetia.kacylove.tools.Firebase;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Divers.DBProfil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state of its own: every member is static, and the only shared state touched is the
 * Firestore singleton and AppSingleton's userMap. Task completion listeners added without an
 * executor run on the Android main thread, so the callbacks can update UI directly.
 */
public class MyFirestore {


    //____________________________ LOAD USER DATA _____________________________________
    public static void getProfil(String userId, final MyCallback callbackInterface){
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection(FirebaseConstants.DATABASE_PATH_USERS);

        // The result is the document's field map as stored, with no id added.
        db.collection(FirebaseConstants.DATABASE_PATH_USERS).document(userId).get()
        .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        Log.d("", "DocumentSnapshot data: " + document.getData());
                        callbackInterface.callBack( document.getData(),null);
                    } else {
                        Log.d("", "No such document");
                        callbackInterface.callBack(null,"Aucun document trouvé");
                    }
                } else {
                    // Failure passes the exception's toString(), which includes the class name,
                    // not just the message.
                    callbackInterface.callBack(null, task.getException().toString());
                }
            }
        });
    }
    /**
     * Looks up the discussion between the signed-in user and userId; the id is order-independent,
     * so either user gets the same document.
     */
    public static void getDiscussion(String userId, final MyCallback callbackInterface){
        String discussionId = disucussionId(MyFirebaseLogin.getUserId(),userId);
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection(FirebaseConstants.DATABASE_PATH_DISCUSSIONS).document(discussionId).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (document.exists()) {
                                Log.d("", "DocumentSnapshot data: " + document.getData());
                                callbackInterface.callBack( document.getData(),null);
                            } else {
                                Log.d("", "No such document");
                                // A missing discussion is not an error: both arguments are null,
                                // so callers must treat a null map with a null error as "no
                                // discussion yet".
                                callbackInterface.callBack(null,null);
                            }
                        } else {
                            callbackInterface.callBack(null, task.getException().toString());
                        }
                    }
                });
    }

    /**
     * Lists every document in the signed-in user's actions subcollection, users/{me}/{actions};
     * actionToUser writes one document per target user there, so the list has at most one entry
     * per target.
     */
    public static void getUserActions(final MyCallbackArray callbackArray){
        String collection_path = FirebaseConstants.DATABASE_PATH_USERS + "/" + MyFirebaseLogin.getUserId() + "/" + FirebaseConstants.DATABASE_USER_PATH_ACTIONS;
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection(collection_path).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // On failure the list built here is not used and null is passed instead.
                ArrayList<Map<String,Object>> data = new ArrayList<>();
                if (task.isSuccessful()) {
                    for (QueryDocumentSnapshot document : task.getResult()) {
                        data.add(document.getData());
                    }
                    callbackArray.callBack(data,null);

                } else {
                    callbackArray.callBack(null, task.getException().toString());
                }
            }
        });
    }
    /**
     * Fetches active profiles in the user's country, then filters them on the device by sex
     * according to the user's search preferences. AppSingleton must have the user's map loaded; an
     * unreadable country falls back to "France".
     */
    public static void getProfilsHome(Context context,final MyCallbackArray callbackInterface){
        CollectionReference profilsRef = FirebaseFirestore.getInstance().collection(FirebaseConstants.DATABASE_PATH_USERS);
        final AppSingleton appSingleton = AppSingleton.getInstance(context);

        String userCountry="France";
        try {
            userCountry = appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_COUNTRY).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // In debug builds the country read from the cache is always replaced by the debug country.
        if(AppSingleton.IS_DEBUG){
            userCountry= AppSingleton.COUNTRY_DEBUG;
        }
        // Both filters are equalities, so only documents with exactly that country value and actif
        // stored as boolean true are returned.
        profilsRef.whereEqualTo(FirebaseConstants.DATABASE_USER_COUNTRY,userCountry)
                .whereEqualTo(FirebaseConstants.DATABASE_USER_ACTIF,true)
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    // The preferences are read when the query completes, not when it is started,
                    // so cache changes in between are used.
                    String userSex = FirebaseConstants.DATABASE_USER_SEX_MAL;
                    boolean accept_hommes = true;
                    boolean accept_femmes = true;
                    try {
                        userSex = appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_SEX).toString();
                    } catch (Exception e) {
                    }
                    try {
                        // A missing search flag means "not wanted". An exception, such as a null
                        // userMap or a non-Boolean value, instead falls back on the user's own
                        // sex: a male user then accepts women only and a female user accepts men
                        // only.
                        if(appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_SEARCH_MAL)!=null){
                            accept_hommes = (Boolean) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_SEARCH_MAL);
                        }else{
                            accept_hommes=false;
                        }
                    } catch (Exception e) {
                        // Example: userSex is MAL and the flag cannot be read, so accept_hommes
                        // becomes false; the matching block below then sets accept_femmes to true.
                        if(userSex.equals(FirebaseConstants.DATABASE_USER_SEX_MAL)){
                            accept_hommes=false;
                        }else{
                            accept_hommes=true;
                        }
                    }
                    try {
                        if(appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_SEARCH_FEMAL)!=null){
                            accept_femmes = (Boolean) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_SEARCH_FEMAL);
                        }else{
                            accept_femmes=false;
                        }
                    } catch (Exception e) {
                        if(userSex.equals(FirebaseConstants.DATABASE_USER_SEX_FEMAL)){
                            accept_femmes=false;
                        }else{
                            accept_femmes=true;
                        }
                    }

                    ArrayList<Map<String, Object>> data = new ArrayList<>();
                    for (QueryDocumentSnapshot document : task.getResult()) {
                        // Each returned profile needs a sex field; a profile whose sex is neither
                        // constant is never kept.
                        String sexe = document.getData().get(FirebaseConstants.DATABASE_USER_SEX).toString();
                        // Keeps a profile when its sex matches a sex the user accepts; with both
                        // flags true every male or female profile passes.
                        if( (sexe.equals(FirebaseConstants.DATABASE_USER_SEX_MAL) && accept_hommes)
                            || (sexe.equals(FirebaseConstants.DATABASE_USER_SEX_FEMAL) && accept_femmes)
                        ){
                            data.add(document.getData());
                        }
                    }
                    callbackInterface.callBack(data,null);
                } else {
                    callbackInterface.callBack(null, task.getException().toString());
                }
            }
        });
    }
    /**
     * Builds a narrower suggestion query than getProfilsHome: same country and active flag, plus
     * validated image, same city, birth date within a window and at most 100 results. Unlike
     * getProfilsHome, the sex filtering here happens in the query itself.
     */
    public static void getProfilsPropositions(Context context,final MyCallbackArray callbackInterface){
        CollectionReference profilsRef = FirebaseFirestore.getInstance().collection(FirebaseConstants.DATABASE_PATH_USERS);
        final AppSingleton appSingleton = AppSingleton.getInstance(context);

        // Defaults of "France" and "Paris" are used when the cached value is missing or the cache
        // throws.
        String userCountry="France";
        try {
            userCountry = appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_COUNTRY).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String userCity="Paris";
        try {
            userCity = appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_CITY).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(AppSingleton.IS_DEBUG){
            userCountry= AppSingleton.COUNTRY_DEBUG;
        }
        String userSex = FirebaseConstants.DATABASE_USER_SEX_MAL;
        try {
            userSex = appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_SEX).toString();
        } catch (Exception e) {
        }
        // These start false, so with no cache at all, both later reads throw and the catch blocks
        // set the flags from userSex, which stays at its MAL default.
        boolean accept_hommes = false;
        boolean accept_femmes = false;
        try {
            if(appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_SEARCH_MAL)!=null){
                accept_hommes = (Boolean) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_SEARCH_MAL);
            }else{
                accept_hommes=false;
            }
        } catch (Exception e) {
            if(userSex.equals(FirebaseConstants.DATABASE_USER_SEX_MAL)){
                accept_hommes=false;
            }else{
                accept_hommes=true;
            }
        }
        try {
            if(appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_SEARCH_FEMAL)!=null){
                accept_femmes = (Boolean) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_SEARCH_FEMAL);
            }else{
                accept_femmes=false;
            }
        } catch (Exception e) {
            if(userSex.equals(FirebaseConstants.DATABASE_USER_SEX_FEMAL)){
                accept_femmes=false;
            }else{
                accept_femmes=true;
            }
        }


        // Query objects are immutable, so each added filter has to be reassigned back into query.
        Query query = profilsRef.whereEqualTo(FirebaseConstants.DATABASE_USER_COUNTRY, userCountry)
               .whereEqualTo(FirebaseConstants.DATABASE_USER_ACTIF,true);
        // A sex filter is added only when exactly one of the two flags is true; when both or
        // neither are true the query leaves sex unrestricted.
        if(!accept_femmes && accept_hommes){
            query=query.whereEqualTo(FirebaseConstants.DATABASE_USER_SEX, FirebaseConstants.DATABASE_USER_SEX_MAL);
        }else if(accept_femmes && !accept_hommes){
            query=query.whereEqualTo(FirebaseConstants.DATABASE_USER_SEX, FirebaseConstants.DATABASE_USER_SEX_FEMAL);
        }

        // The birth date in seconds must already be in the cache as a Long; unboxing a missing
        // value throws before any query starts.
        long timestamp = (long) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_BIRTHDATE_SECONDS);

        // Birth dates within five years of the current user's
        query.whereEqualTo(FirebaseConstants.DATABASE_IMAGE_VALIDATE,true)
                .whereGreaterThan(FirebaseConstants.DATABASE_USER_BIRTHDATE_SECONDS,timestamp - 5*365*24*60*60)
                .whereLessThan(FirebaseConstants.DATABASE_USER_BIRTHDATE_SECONDS,timestamp + 5*365*24*60*60)
                .whereEqualTo(FirebaseConstants.DATABASE_USER_CITY, userCity)
                .limit(100)
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    ArrayList<Map<String, Object>> data = new ArrayList<>();
                    for (QueryDocumentSnapshot document : task.getResult()) {
                        data.add(document.getData());
                    }
                    callbackInterface.callBack(data,null);
                } else {
                    callbackInterface.callBack(null, task.getException().toString());
                }
            }
        });
    }

    /**
     * Reads any document given its full slash-separated path; Firestore rejects a path that names
     * a collection rather than a document.
     */
    public static void getDataForPath(String path,final MyCallback callbackInterface){
        FirebaseFirestore.getInstance().document(path).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (document.exists()) {
                                Log.d("", "DocumentSnapshot data: " + document.getData());
                                callbackInterface.callBack( document.getData(),null);
                            } else {
                                Log.d("", "No such document");
                                // As in getDiscussion, a missing document yields null map and null
                                // error.
                                callbackInterface.callBack(null,null);
                            }
                        } else {
                            callbackInterface.callBack(null, task.getException().toString());
                        }
                    }
                });
    }
    /**
     * Returns every image document whose user id field equals userId, with no ordering and no
     * check on validation.
     */
    public static void getUserImages(String userId, final MyCallbackArray callbackInterface){
        FirebaseFirestore.getInstance().collection(FirebaseConstants.DATABASE_PATH_IMAGES).whereEqualTo(FirebaseConstants.DATABASE_USER_ID,userId).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    ArrayList<Map<String, Object>> data = new ArrayList<>();
                    for (QueryDocumentSnapshot document : task.getResult()) {
                        // This call's result is discarded; the data added comes from the next
                        // line.
                        document.getData();
                        data.add(document.getData());
                    }
                    callbackInterface.callBack(data,null);
                } else {
                    callbackInterface.callBack(null, task.getException().toString());
                }
            }
        });
    }
    /**
     * Returns all video questions sorted by their index field, lowest first.
     */
    public static void getVideosQuestions(final MyCallbackArray callbackInterface){
        FirebaseFirestore.getInstance().collection(FirebaseConstants.DATABASE_VIDEOS_QUESTIONS_PATH)
                .orderBy(FirebaseConstants.DATABASE_VIDEO_INDICE, Query.Direction.ASCENDING)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            ArrayList<Map<String, Object>> data = new ArrayList<>();
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Map<String, Object> map = document.getData();
                                // Firestore does not put the document id inside getData(), so it
                                // is copied into the map under the video id key for callers that
                                // need it.
                                map.put(FirebaseConstants.DATABASE_VIDEO_ID, document.getId());
                                data.add(map);
                            }
                            callbackInterface.callBack(data, null);
                        } else {
                            callbackInterface.callBack(null, task.getException().toString());
                        }
                    }
                });
    }

    //____________________________ UPLOAD USER DATA _____________________________________


    public static void mergeData(Map<String,Object> data,String path,final MyCallbackEdit callbackEdit){
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.document(path).set(data, SetOptions.merge())
        .addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    callbackEdit.callBack(null);
                } else {
                    callbackEdit.callBack( task.getException().toString());
                }
            }
        });
    }

    /**
     * Unlike mergeData, update fails if the document does not exist yet, and that failure is
     * passed to the callback.
     */
    public static void updateData(Map<String,Object> data,String path,final MyCallbackEdit callbackEdit){
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.document(path).update(data)
        .addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    callbackEdit.callBack( null);
                } else {
                    callbackEdit.callBack( task.getException().toString());
                }
            }
        });
    }
    /**
     * Deletes images/{imageId}; Firestore reports success even when no such document exists.
     */
    public static void deleteUserImage(String imageId,final MyCallbackEdit callbackEdit){
        FirebaseFirestore.getInstance().collection(FirebaseConstants.DATABASE_PATH_IMAGES)
                .document(imageId).delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String error=null;
                        if (task.isSuccessful()) {

                        } else {
                            // This and several later methods return getLocalizedMessage(), while
                            // others use toString(), so error texts differ in form between
                            // methods.
                            error = task.getException().getLocalizedMessage();
                        }
                        callbackEdit.callBack(error);
                    }
                });
    }
    public static String addUserImage(String imageRef,final MyCallbackEdit2 callbackEdit){
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference document = db.collection(FirebaseConstants.DATABASE_PATH_IMAGES).document();
        final String docId = document.getId();
        Map<String,Object> data = new HashMap<>();
        // The server fills in the timestamp on write; the image starts with the validate flag
        // false.
        data.put(FirebaseConstants.DATABASE_TIMESTAMP,FieldValue.serverTimestamp());
        data.put(FirebaseConstants.DATABASE_USER_ID, MyFirebaseLogin.getUserId());
        data.put(FirebaseConstants.DATABASE_IMAGE_VALIDATE, false);
        data.put(FirebaseConstants.DATABASE_USER_IMAGE_REF, imageRef);
        data.put(FirebaseConstants.DATABASE_IMAGE_ID, docId);
        document.set(data).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                String error=null;
                if (task.isSuccessful()) {

                } else {
                    error = task.getException().getLocalizedMessage();
                }
                callbackEdit.callBack(error,docId);
            }
        });
        return docId;
    }

    /**
     * Subtracts credits by adding the negated amount, e.g. 5 becomes -5.
     */
    public static void removeUserCredits(int nbCredits,final MyCallbackEdit callbackEdit){
        addUserCredits((long) -nbCredits,callbackEdit);
    }
    /**
     * Changes the signed-in user's credit count by nbCredits, which may be negative. The cached
     * value is updated first and the server applies an atomic increment, so concurrent changes
     * from other devices are summed rather than overwritten.
     */
    public static void addUserCredits(long nbCredits,final MyCallbackEdit callbackEdit){
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference document = db.collection(FirebaseConstants.DATABASE_PATH_USERS).document(MyFirebaseLogin.getUserId());
        // Passes a null context, which relies on AppSingleton having been created earlier with a
        // real one.
        final AppSingleton appSingleton = AppSingleton.getInstance(null);
        long old_nb_credits = 0;
        // A missing cached count is treated as 0; a stored count must be a Long, as Firestore
        // returns integers, for the cast to succeed.
        if(appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_NB_CREDITS)!=null){
            old_nb_credits  = (long) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_NB_CREDITS);
        }
        // The cache is updated even if the server update later fails; the failure only reaches the
        // callback.
        appSingleton.userMap.put(FirebaseConstants.DATABASE_USER_NB_CREDITS,old_nb_credits+nbCredits);
        Map<String,Object> data = new HashMap<>();
        data.put(FirebaseConstants.DATABASE_USER_NB_CREDITS, FieldValue.increment(nbCredits));
        document.update(data)
        .addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                String error=null;
                if (task.isSuccessful()) {

                } else {
                    error = task.getException().getLocalizedMessage();
                }
                callbackEdit.callBack(error);
            }
        });
    }
    /**
     * Adds nbmonths of subscription, counting each month as 31 days, to the signed-in user's
     * profile and to the cache.
     */
    public static void addUserAbonnement(long nbmonths,final MyCallbackEdit callbackEdit){
        long now_timestamp = new Date().getTime()/1000;
        // Example: 3 months gives 3*31*24*60*60 = 8,035,200 seconds.
        long timestamp = nbmonths*31*24*60*60;
        final FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference document = db.collection(FirebaseConstants.DATABASE_PATH_USERS).document(MyFirebaseLogin.getUserId());
        final AppSingleton appSingleton = AppSingleton.getInstance(null);
        long subscriptionStart = now_timestamp;
        long subscriptionEnd = subscriptionStart+timestamp;
        // When the current subscription ends in the future, the new months are appended to its end
        // instead of to now, and the start field is not rewritten.
        if(appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_SUBSCRIPTION_END)!=null){
            long currentSubcriptionEnd  = (long) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_SUBSCRIPTION_END);
            if(currentSubcriptionEnd>now_timestamp){
                // A start of 0 marks the extension case so that the start date is left out of the
                // update below.
                subscriptionStart=0;
                subscriptionEnd = currentSubcriptionEnd+timestamp;
            }
        }
        // The cache takes the new end date before the server write, and keeps it even if that
        // write fails.
        appSingleton.userMap.put(FirebaseConstants.DATABASE_USER_SUBSCRIPTION_END,subscriptionEnd);
        Map<String,Object> data = new HashMap<>();
        data.put(FirebaseConstants.DATABASE_USER_SUBSCRIPTION_END, subscriptionEnd);
        if(subscriptionStart>0){
            data.put(FirebaseConstants.DATABASE_USER_SUBSCRIPTION_START, now_timestamp);
        }

        document.update(data)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String error=null;
                        if (task.isSuccessful()) {

                        } else {
                            error = task.getException().getLocalizedMessage();
                        }
                        callbackEdit.callBack( error);

                    }
                });


    }

    /**
     * Creates or merges the signed-in user's profile document and makes the given map the cached
     * user map. The cache holds the same map object as the caller, so later changes to either are
     * seen by both.
     */
    public static void createUser(Context context, Map<String,Object> data, final MyCallbackEdit callbackEdit){
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String path = FirebaseConstants.DATABASE_PATH_USERS+"/"+MyFirebaseLogin.getUserId();
        DocumentReference document = db.document(path);
        AppSingleton appSingleton = AppSingleton.getInstance(context);
        appSingleton.userMap = data;
        document.set(data, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // The callback is optional here; null is allowed.
                    if(callbackEdit!=null){
                        callbackEdit.callBack(null);
                    }
                } else {
                    if(callbackEdit!=null) {
                        callbackEdit.callBack(task.getException().toString());
                    }
                }
            }
        });

    }


    /**
     * Reads the top-level visits document for userId, whose counters updateVisite increments; a
     * missing document is reported as an error string.
     */
    public static void loadNbVisites(String userId, final MyCallback callbackInterface){
        FirebaseFirestore.getInstance().collection(FirebaseConstants.DATABASE_PATH_VISITES_USERS)
                .document(userId).get()
        .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        Log.d("", "DocumentSnapshot data: " + document.getData());
                        callbackInterface.callBack( document.getData(),null);
                    } else {
                        Log.d("", "No such document");
                        callbackInterface.callBack(null,"Aucun document trouvé");
                    }
                } else {
                    callbackInterface.callBack(null, task.getException().toString());
                }
            }
        });
    }
    /**
     * Collects the credits recorded for the signed-in user under the credits collection and moves
     * them into the user's balance. For each entry it adds the credits and deletes the entry; both
     * steps run without waiting for each other and their outcomes are ignored.
     */
    public static void handleUserParrainage(Context context){
        getUserParrainages(new MyCallbackArray() {
            @Override
            public void callBack(ArrayList<Map<String, Object>> listData, String error) {
                // On failure listData is null and nothing happens.
                if(listData!=null){
                    FirebaseFirestore db = FirebaseFirestore.getInstance();
                    for(int i=0;i<listData.size();i++){
                        Map<String,Object> data = listData.get(i);
                        // The entry's user id comes from the document id, which getUserParrainages
                        // copies into the map.
                        String userId = (String) data.get(FirebaseConstants.DATABASE_USER_ID);
                        // The credits field must be present as a whole number; a missing value
                        // throws during unboxing.
                        long nb_credits = (long) data.get(FirebaseConstants.DATABASE_USER_NB_CREDITS);
                        MyFirestore.addUserCredits(nb_credits, new MyFirestore.MyCallbackEdit() {
                            @Override
                            public void callBack(String error) {

                            }
                        });
                        db.document(FirebaseConstants.DATABASE_PATH_CREDITS_PARRAINAGE+"/"+MyFirebaseLogin.getUserId()+"/"
                                +FirebaseConstants.DATABASE_PARRAINAGES_USERS+"/"+userId). delete()
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {

                                    }
                                });
                    }
                }
            }
        });
    }
    /**
     * Lists the documents in the credits collection under the signed-in user's id, with each
     * document id added to its map under the user id key.
     */
    public static void getUserParrainages(final MyCallbackArray callbackArray){
        String collection_path = FirebaseConstants.DATABASE_PATH_CREDITS_PARRAINAGE+"/"+MyFirebaseLogin.getUserId()+"/"
                +FirebaseConstants.DATABASE_PARRAINAGES_USERS;
        FirebaseFirestore.getInstance().collection(collection_path)
        .get()
        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                ArrayList<Map<String,Object>> listData = new ArrayList<>();
                if (task.isSuccessful()) {

                    for (QueryDocumentSnapshot document : task.getResult()) {
                        Map<String,Object> map = document.getData();
                        map.put(FirebaseConstants.DATABASE_USER_ID,document.getId());
                        listData.add(map);
                    }
                    callbackArray.callBack(listData, null);
                } else {
                    callbackArray.callBack(null, task.getException().toString());
                }
            }
        });
    }
    /**
     * Returns visits to the signed-in user, newest first, keeping only visitors whose profile is
     * already in the local DBProfil store and has an image. Visitors not yet in the store are
     * skipped this time and queued for loading, so a later call can include them.
     */
    public static void loadAllVisites(final Context context, final MyCallbackArray callbackArray){
        String collection_path = FirebaseConstants.DATABASE_PATH_USERS+"/"+MyFirebaseLogin.getUserId()+"/"
                +FirebaseConstants.DATABASE_PATH_VISITES_USERS;
        FirebaseFirestore.getInstance().collection(collection_path)
                .orderBy(FirebaseConstants.DATABASE_TIMESTAMP, Query.Direction.DESCENDING)
        .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                ArrayList<Map<String,Object>> listData = new ArrayList<>();
                if (task.isSuccessful()) {
                    if(task.getResult()!=null){
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            Map<String,Object> map = document.getData();
                            String userId = (String) map.get(FirebaseConstants.DATABASE_USER_ID);
                            DBProfil profil = DBProfil.objectForPrimaryKey(userId);
                            if(profil!=null){
                                profil.toMap();
                                // Visitors whose stored profile has a null or empty image ref are
                                // left out of the list.
                                if(profil.image_ref!= null && !profil.image_ref.equals("")){
                                    listData.add(document.getData());
                                }
                            }else{
                                // The application context is used for AppSingleton, and the load's
                                // result is not awaited.
                                AppSingleton.getInstance(context.getApplicationContext()).loadAndInsertDbProfil(userId,null);
                            }
                        }
                        callbackArray.callBack(listData, null);
                    }else{
                        callbackArray.callBack(listData, null);
                    }

                } else {
                    // Unlike most methods, a failure still passes an empty list together with the
                    // error.
                    callbackArray.callBack(listData, task.getException().toString());
                }
            }
        });
    }

    /**
     * Records that the signed-in user interacted with userId. For a plain visit it writes the
     * visitor entry under users/{userId}/visits/{me}; for any param it then increments that
     * counter in the top-level visits document of userId.
     */
    public static void updateVisite(final String userId, String param,final MyCallbackEdit callbackEdit){
        String path = FirebaseConstants.DATABASE_PATH_USERS+"/"+userId+"/"
                +FirebaseConstants.DATABASE_PATH_VISITES_USERS+"/"+MyFirebaseLogin.getUserId();
        final DocumentReference document= FirebaseFirestore.getInstance().document(path);
        Map<String,Object> map = new HashMap<>();
        map.put(FirebaseConstants.DATABASE_USER_ID,MyFirebaseLogin.getUserId());
        map.put(FirebaseConstants.DATABASE_TIMESTAMP,FieldValue.serverTimestamp());
        // Likes and dislikes skip this step and only increment their counter below.
        if(param.equals(FirebaseConstants.DATABASE_USER_NB_VISITES)){
            document.set(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if(task.isSuccessful()){

                    }else{

                        task.getException().toString();

                    }
                }
            });
        }

        Map<String,Object> map2 = new HashMap<>();
        // The increment is atomic on the server, and merging creates the counter at 1 if the field
        // or document does not exist yet.
        map2.put(param,FieldValue.increment(1));
        map2.put(FirebaseConstants.DATABASE_TIMESTAMP,FieldValue.serverTimestamp());
        // The callback reports only this merge; the outcome of the visitor entry write above is
        // not passed on.
        MyFirestore.mergeData(map2, FirebaseConstants.DATABASE_PATH_VISITES_USERS+"/"+userId,callbackEdit);

    }
    /**
     * Deletes one visitor entry from users/{userId}/visits; visiteId is the visitor's user id, as
     * written by updateVisite.
     */
    public static void deleleteVisite(String userId, String visiteId, final MyCallbackEdit callbackEdit){
        String path = FirebaseConstants.DATABASE_PATH_USERS+"/"+userId+"/"
                +FirebaseConstants.DATABASE_PATH_VISITES_USERS+"/"+visiteId;
        FirebaseFirestore.getInstance().document(path).delete().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                String error=null;
                if(task.isSuccessful()){

                }else{
                    error = task.getException().toString();
                }
                callbackEdit.callBack(error);
            }
        });

    }

    /**
     * Deletes only the discussion document; Firestore does not delete its messages subcollection
     * along with it.
     */
    public static void deleteDiscussion(String userId,final MyCallbackEdit callbackEdit){
        String discussionId = disucussionId(MyFirebaseLogin.getUserId(),userId);
        FirebaseFirestore.getInstance().collection(FirebaseConstants.DATABASE_PATH_DISCUSSIONS).document(discussionId).delete().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                String error=null;
                if(task.isSuccessful()){

                }else{
                    error = task.getException().toString();
                }
                callbackEdit.callBack(error);
            }
        });

    }
    /**
     * Sets the connection timestamp in the signed-in user's top-level visits document, creating it
     * if needed.
     */
    public static void updateLastConnexion(MyCallbackEdit callbackEdit){
        Map<String,Object> map = new HashMap<>();
        map.put(FirebaseConstants.DATABASE_TIMESTAMP_CONNEXION,FieldValue.serverTimestamp());
        mergeData(map,FirebaseConstants.DATABASE_PATH_VISITES_USERS+"/"+MyFirebaseLogin.getUserId(),callbackEdit);
    }
    /**
     * Adds the connection and visits timestamps to the caller's map, so the map is changed in
     * place, and merges it into the signed-in user's visits document.
     */
    public static void createFirstVisite(Map<String,Object> map, MyCallbackEdit callbackEdit){
        // One server timestamp value is used for both fields, so both get the time of this write.
        FieldValue firebase_date = FieldValue.serverTimestamp();
        map.put(FirebaseConstants.DATABASE_TIMESTAMP_CONNEXION,firebase_date);
        map.put(FirebaseConstants.DATABASE_TIMESTAMP_VISITES,firebase_date);
        mergeData(map,FirebaseConstants.DATABASE_PATH_VISITES_USERS+"/"+MyFirebaseLogin.getUserId(),callbackEdit);
    }

    /**
     * Makes sure the user map is cached before updateUserData2 writes into it; after loading it
     * continues whatever error the load reported.
     */
    public static void updateUserData(final Context context,final  Map<String,Object> map, final MyCallbackEdit callbackEdit){
        final AppSingleton appSingleton = AppSingleton.getInstance(context);
        if(appSingleton.userMap==null){
            appSingleton.loadCurrentUser(context, new AppSingleton.LoadCallback2() {
                @Override
                public void callBack(String error) {
                    updateUserData2(context,map,callbackEdit);
                }
            });
        }else{
            updateUserData2(context,map,callbackEdit);
        }

    }

    /**
     * Copies each entry of map into the cached user map, then updates the profile document with
     * the same fields. update fails when the profile document does not exist; the cache keeps the
     * new values either way.
     */
    public static void updateUserData2(Context context,Map<String,Object> map, final MyCallbackEdit callbackEdit){
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String path = FirebaseConstants.DATABASE_PATH_USERS+"/"+MyFirebaseLogin.getUserId();
        DocumentReference userRef = db.document(path);
        AppSingleton appSingleton = AppSingleton.getInstance(context);
        Map<String,Object> userMap =appSingleton.userMap;
        for (String key : map.keySet()) {
            Object value = map.get(key);
            // Values such as FieldValue sentinels are cached as given, not as the value the server
            // will store.
            appSingleton.userMap.put(key,value);
        }
        userRef.update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if(task.isSuccessful()){
                    if(callbackEdit!=null){
                        callbackEdit.callBack(null);
                    }
                }else{
                    if(callbackEdit!=null) {
                        callbackEdit.callBack(task.getException().toString());
                    }
                }
            }
        });
    }

    /**
     * Stores a video entry under the user's videos map field keyed by the video id, then copies
     * the same entry into a per-user validation collection. The callback fires once, after both
     * writes succeed or after the first failure.
     */
    public static void uploadVideoMap(final Map<String,Object> mapVideo,final MyCallbackEdit callbackEdit){
        String videoId = (String) mapVideo.get(FirebaseConstants.DATABASE_VIDEO_ID);
        FieldValue timestamp = FieldValue.serverTimestamp();
        // These fields are added to the caller's map, so the caller sees them afterwards.
        mapVideo.put(FirebaseConstants.DATABASE_TIMESTAMP,timestamp);
        mapVideo.put(FirebaseConstants.DATABASE_VIDEO_VALIDATE,false);
        // update treats dots in a key as a field path, so this writes videos.{videoId} as a nested
        // map entry without replacing the other videos.
        String mapField = FirebaseConstants.DATABASE_USER_PATH_VIDEOS +"."+videoId;
        Map<String,Object> map = new HashMap<>();
        map.put(mapField,mapVideo);
        final FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection(FirebaseConstants.DATABASE_PATH_USERS).document(MyFirebaseLogin.getUserId()).update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if(task.isSuccessful()){
                    // The second write starts only after the profile update succeeded, so a failed
                    // first write never creates a validation entry.
                    db.collection(FirebaseConstants.DATABASE_VIDEOS_VALIDATE).document(MyFirebaseLogin.getUserId())
                            .collection(FirebaseConstants.DATABASE_VIDEOS_QUESTIONS_PATH).document(videoId)
                            .set(mapVideo).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task2) {
                            if(task2.isSuccessful()){
                                if(callbackEdit!=null){
                                    callbackEdit.callBack(null);
                                }
                            }else{
                                if(callbackEdit!=null){
                                    callbackEdit.callBack(task2.getException().toString());
                                }
                            }
                        }
                    });
                }else{
                    if(callbackEdit!=null){
                        callbackEdit.callBack(task.getException().toString());
                    }
                }
            }
        });
    }

    /**
     * Records that the signed-in user liked, disliked or otherwise acted on the user in mapUser.
     * Likes and dislikes also bump that user's visit counters. On success, like and Click&Love
     * actions go on to sendClickAndLove, whose result becomes this method's result.
     */
    public static void actionToUser(Map<String,Object> mapUser, String actionType, final MyCallbackEdit callbackEdit){
        // mapUser must carry the target's user id; the first name is copied into the action
        // record.
        final String userId = (String) mapUser.get(FirebaseConstants.DATABASE_USER_ID);
        if(actionType.equals(FirebaseConstants.DATABASE_USER_ACTION_TYPE_LIKE)){
            updateVisite(userId, FirebaseConstants.DATABASE_USER_NB_LIKES, new MyCallbackEdit() {
                @Override
                public void callBack(String error) {

                }
            });
        }else if(actionType.equals(FirebaseConstants.DATABASE_USER_ACTION_TYPE_DISLIKE)){
            updateVisite(userId,FirebaseConstants.DATABASE_USER_NB_DISLIKES,new MyCallbackEdit() {
                @Override
                public void callBack(String error) {

                }
            });

        }
        final String firstName = (String) mapUser.get(FirebaseConstants.DATABASE_USER_FIRST_NAME);
        FieldValue timestamp = FieldValue.serverTimestamp();
        Map<String,Object> map = new HashMap<>();
        map.put(FirebaseConstants.DATABASE_USER_ID,userId);
        map.put(FirebaseConstants.DATABASE_USER_FIRST_NAME,firstName);
        map.put(FirebaseConstants.DATABASE_USER_ACTION_TYPE,actionType);
        map.put(FirebaseConstants.DATABASE_TIMESTAMP,timestamp);
        // The cache gets the action before the server write and keeps it even if the write fails.
        AppSingleton.getInstance(null).addUserAction(userId,map);
        // The action document is named by the target's id, so a later action on the same user
        // replaces the earlier one.
        String path = FirebaseConstants.DATABASE_PATH_USERS +"/"+MyFirebaseLogin.getUserId()+"/"+FirebaseConstants.DATABASE_USER_PATH_ACTIONS+"/"+userId;
        FirebaseFirestore.getInstance().document(path).set(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Success is judged by the absence of an exception rather than by isSuccessful().
                if(task.getException()!=null){
                    if(callbackEdit!=null){
                        callbackEdit.callBack(task.getException().toString());
                    }
                }else{
                    if(actionType.equals(FirebaseConstants.DATABASE_USER_ACTION_TYPE_CLICKNLOVE) || actionType.equals(FirebaseConstants.DATABASE_USER_ACTION_TYPE_LIKE)){
                        MyFirestore.sendClickAndLove(userId,actionType,new MyCallbackEdit() {
                            @Override
                            public void callBack(String error) {
                                if(callbackEdit!=null){
                                    callbackEdit.callBack(error);
                                }
                            }
                        });
                    }else if(callbackEdit!=null){
                        callbackEdit.callBack(null);
                    }
                }
            }
        });
    }

    /**
     * Sets the per-user match flag, the display-match key plus "_" plus the signed-in user's id,
     * to true in the pair's discussion. It is fire-and-forget, and update fails without any report
     * if the discussion does not exist.
     */
    public static void setMatchDisplayed(String userId){
        String discussionId = disucussionId(MyFirebaseLogin.getUserId(),userId);
        DocumentReference document = FirebaseFirestore.getInstance().collection(FirebaseConstants.DATABASE_PATH_DISCUSSIONS).document(discussionId);
        String key = FirebaseConstants.DATABASE_DISCUSSION_DISPLAY_MATCH+"_"+MyFirebaseLogin.getUserId();
        Map<String,Object> data = new HashMap<>();
        data.put(key,true);
        document.update(data);
    }
    /**
     * Records a like or Click&Love from the signed-in user in the pair's discussion document and
     * notifies userIdDest. An existing discussion is read, changed in memory and written back
     * whole; a missing one is created with both users listed.
     */
    public static void sendClickAndLove(final String userIdDest, String actionType,final MyCallbackEdit callback){
        String discussionId = disucussionId(MyFirebaseLogin.getUserId(),userIdDest);
        final DocumentReference document = FirebaseFirestore.getInstance().collection(FirebaseConstants.DATABASE_PATH_DISCUSSIONS).document(discussionId);
        document.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if(task.isSuccessful()){
                    DocumentSnapshot doc = task.getResult();
                    if(doc.exists()){
                        Map<String,Object> data = doc.getData();
                        boolean doNothing = false;
                        // Within the action's map, keyed by user id, an existing entry's value
                        // decides doNothing; a missing entry is added as true.
                        if(actionType.equals(FirebaseConstants.DATABASE_USER_ACTION_TYPE_CLICKNLOVE)) {
                            Map<String,Boolean> mapClickAndLove = (Map<String, Boolean>) data.get(FirebaseConstants.DATABASE_DISCUSSION_CLICK_N_LOVE);
                            if(mapClickAndLove!=null){
                                if(mapClickAndLove.get(MyFirebaseLogin.getUserId())!=null){
                                    // Example: the map already holds {me: true}, so doNothing is
                                    // true and nothing is written or sent. An entry of false
                                    // leaves doNothing false, so the document is rewritten and a
                                    // notification is sent again.
                                    doNothing = mapClickAndLove.get(MyFirebaseLogin.getUserId());
                                }else{
                                    mapClickAndLove.put(MyFirebaseLogin.getUserId(),true);
                                    data.put(FirebaseConstants.DATABASE_DISCUSSION_CLICK_N_LOVE,mapClickAndLove);
                                }
                            }else{
                                mapClickAndLove = new HashMap<>();
                                mapClickAndLove.put(MyFirebaseLogin.getUserId(),true);
                                data.put(FirebaseConstants.DATABASE_DISCUSSION_CLICK_N_LOVE, mapClickAndLove);
                            }
                        }
                        if(actionType.equals(FirebaseConstants.DATABASE_USER_ACTION_TYPE_LIKE)) {
                            Map<String,Boolean> mapLikes = (Map<String, Boolean>) data.get(FirebaseConstants.DATABASE_DISCUSSION_LIKES);
                            if(mapLikes!=null){
                                if(mapLikes.get(MyFirebaseLogin.getUserId())!=null){
                                    doNothing = mapLikes.get(MyFirebaseLogin.getUserId());
                                }else{
                                    mapLikes.put(MyFirebaseLogin.getUserId(),true);
                                    data.put(FirebaseConstants.DATABASE_DISCUSSION_LIKES,mapLikes);
                                }
                            }else{
                                mapLikes = new HashMap<>();
                                mapLikes.put(MyFirebaseLogin.getUserId(),true);
                                data.put(FirebaseConstants.DATABASE_DISCUSSION_LIKES, mapLikes);
                            }
                        }
                        // A repeat action ends here with success and no write.
                        if(doNothing){
                            callback.callBack(null);
                        }else{
                            String title;
                            String body;
                            if(actionType.equals(FirebaseConstants.DATABASE_USER_ACTION_TYPE_LIKE)){
                                title="Nouveau Like";
                                body = "Découvrez qui vous a envoyé un kiss";
                            }else{
                                title="Click&Love";
                                body = "Découvrez qui vous as envoyé un Click&Love&Love";
                            }
                            // Both likes and Click&Love use the Click&Love notification type; only
                            // the title and body differ. The notification's outcome is ignored.
                            createNotification(MyFirebaseLogin.getUserId(),userIdDest, FirebaseConstants.DATABASE_NOTIFICATIONS_TYPE_CLICK_LOVE, title, body, new MyCallbackEdit() {
                                @Override
                                public void callBack(String error) {

                                }
                            });
                            data.put(FirebaseConstants.DATABASE_TIMESTAMP,FieldValue.serverTimestamp());
                            // set without merge replaces the whole document with the read data
                            // plus the change. A field written by another client between the read
                            // and this write is lost.
                            document.set(data).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task3) {
                                    if (task3.getException() != null) {
                                        callback.callBack(task3.getException().toString());
                                    } else {
                                        callback.callBack(null);
                                    }
                                }
                            });
                        }

                    }else{
                        // The users list holds both ids, which the discussion queries'
                        // array-contains filter relies on.
                        Map<String,Object> data = new HashMap<>();
                        ArrayList<String> listUsers = new ArrayList<>();
                        listUsers.add(MyFirebaseLogin.getUserId());
                        listUsers.add(userIdDest);
                        data.put(FirebaseConstants.DATABASE_DISCUSSION_USERS,listUsers);
                        if(actionType.equals(FirebaseConstants.DATABASE_USER_ACTION_TYPE_CLICKNLOVE)) {
                            Map<String, Boolean> mapClickAndLove = new HashMap<>();
                            mapClickAndLove.put(MyFirebaseLogin.getUserId(), true);
                            data.put(FirebaseConstants.DATABASE_DISCUSSION_CLICK_N_LOVE, mapClickAndLove);
                        }
                        if(actionType.equals(FirebaseConstants.DATABASE_USER_ACTION_TYPE_LIKE)) {
                            Map<String, Boolean> mapLikes = new HashMap<>();
                            mapLikes.put(MyFirebaseLogin.getUserId(), true);
                            data.put(FirebaseConstants.DATABASE_DISCUSSION_LIKES, mapLikes);
                        }

                        data.put(FirebaseConstants.DATABASE_TIMESTAMP,FieldValue.serverTimestamp());

                        // The notification is created right after starting this write, without
                        // waiting for it to finish.
                        document.set(data).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task3) {
                                if(task3.getException()!=null){
                                    callback.callBack(task3.getException().toString());
                                }else{
                                    callback.callBack(null);
                                }
                            }
                        });
                        String title;
                        String body;
                        if(actionType.equals(FirebaseConstants.DATABASE_USER_ACTION_TYPE_LIKE)){
                            title="Nouveau Like";
                            body = "Découvrez qui a liké votre profil";
                        }else{
                            title="Click&Love";
                            body = "Découvrez qui vous as envoyé un Click&Love&Love";
                        }
                        createNotification(MyFirebaseLogin.getUserId(),userIdDest, FirebaseConstants.DATABASE_NOTIFICATIONS_TYPE_CLICK_LOVE, title, body, new MyCallbackEdit() {
                            @Override
                            public void callBack(String error) {

                            }
                        });
                    }
                }else{
                    // A failed read reports the error, and nothing is written or sent.
                    callback.callBack( task.getException().getLocalizedMessage());
                }
            }
        });
    }



    //_____________________________ LISTENER ___________________________________________________

    public static void loadAllDiscussionOnce(final MyCallbackArray myCallbackArray){
        FirebaseFirestore.getInstance().collection(FirebaseConstants.DATABASE_PATH_DISCUSSIONS)
                .whereArrayContains(FirebaseConstants.DATABASE_DISCUSSION_USERS, MyFirebaseLogin.getUserId())
                .orderBy(FirebaseConstants.DATABASE_TIMESTAMP, Query.Direction.DESCENDING)
        .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if(task.isSuccessful()){
                    ArrayList<Map<String,Object>> data = new ArrayList<>();
                    if(task.getResult()!=null){
                        for (QueryDocumentSnapshot doc : task.getResult()) {
                            Map<String,Object> map = doc.getData();
                            if(map!=null){
                                if(map.get(FirebaseConstants.DATABASE_DISCUSSION_BLOCKED_USERS)==null){
                                    String discussionId = doc.getId();
                                    map.put(FirebaseConstants.DATABASE_DISCUSSION_ID,discussionId);
                                    data.add(map);
                                }
                            }

                        }
                    }
                    // Reached only on success, so the error argument here is always null.
                    myCallbackArray.callBack(data,task.getException()!=null?task.getException().toString():null);

                }else{
                    myCallbackArray.callBack(null,task.getException()!=null?task.getException().toString():null);
                }
            }
        });
    }
    /**
     * Live version of loadAllDiscussionOnce: the callback receives the full filtered list again on
     * every change. The returned registration is the only handle for stopping updates, so the
     * caller must keep it and call remove() when done.
     */
    public static ListenerRegistration addDiscussionsListener(final MyCallbackArray myCallbackArray){
        return FirebaseFirestore.getInstance().collection(FirebaseConstants.DATABASE_PATH_DISCUSSIONS)
        .whereArrayContains(FirebaseConstants.DATABASE_DISCUSSION_USERS,MyFirebaseLogin.getUserId())
                .orderBy(FirebaseConstants.DATABASE_TIMESTAMP, Query.Direction.DESCENDING)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot snapshots,
                                        @Nullable FirebaseFirestoreException e) {
                        // On a listener error the list is null and the method returns; Firestore
                        // sends no further events on that listener after an error.
                        if (e != null) {
                            myCallbackArray.callBack(null,e.getLocalizedMessage());
                            return;
                        }

                        ArrayList<Map<String,Object>> myData = new ArrayList<>();
                        for (QueryDocumentSnapshot doc : snapshots) {
                            Map<String,Object> map = doc.getData();
                            if(map.get(FirebaseConstants.DATABASE_DISCUSSION_BLOCKED_USERS)==null){
                                String discussionId = doc.getId();
                                map.put(FirebaseConstants.DATABASE_DISCUSSION_ID,discussionId);
                                myData.add(map);
                            }
                        }
                        myCallbackArray.callBack(myData,null);
                    }
                });
    }
    /**
     * Listens to the 200 most recent messages of the pair's discussion, newest first; older
     * messages are never delivered. The caller must remove the returned registration to stop
     * listening.
     */
    public static ListenerRegistration addChatListener(String userIdSecond, final MyCallbackArray myCallbackArray){
        String discussionId = disucussionId(MyFirebaseLogin.getUserId(),userIdSecond);
        return FirebaseFirestore.getInstance().collection(FirebaseConstants.DATABASE_PATH_DISCUSSIONS).document(discussionId).collection(FirebaseConstants.DATABASE_DISCUSSIONS_MESSAGES)
                .orderBy(FirebaseConstants.DATABASE_TIMESTAMP, Query.Direction.DESCENDING)
                .limit(200)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot snapshots,
                                        @Nullable FirebaseFirestoreException e) {
                        ArrayList<Map<String,Object>> myData = new ArrayList<>();
                        if (e != null) {
                            // Errors pass an empty list rather than null.
                            myCallbackArray.callBack(myData,e.getLocalizedMessage());
                        }else{
                            for (QueryDocumentSnapshot doc : snapshots) {
                                Map<String,Object> map = doc.getData();
                                // The id is not added to the map here; sendMessageChat already
                                // stores it in each message's fields.
                                doc.getId();
                                myData.add(map);
                            }
                            myCallbackArray.callBack(myData,null);
                        }


                    }
                });
    }

    /**
     * Writes a new message into the pair's messages subcollection, then updates the discussion's
     * last-message fields and sends a chat notification. The last two steps start right away and
     * do not wait for the message write.
     */
    public static void sendMessageChat(final Context context, String userIdSecond, Map<String,Object> mapMessage, MyCallbackEdit callbackEdit){
        String discussionId = disucussionId(MyFirebaseLogin.getUserId(),userIdSecond);
        DocumentReference docRef = FirebaseFirestore.getInstance().collection(FirebaseConstants.DATABASE_PATH_DISCUSSIONS).document(discussionId).collection(FirebaseConstants.DATABASE_DISCUSSIONS_MESSAGES).document();
        // The caller's map is changed in place with the timestamp, sender, discussion id and its
        // own message id.
        mapMessage.put(FirebaseConstants.DATABASE_TIMESTAMP,FieldValue.serverTimestamp());
        mapMessage.put(FirebaseConstants.DATABASE_USER_ID,MyFirebaseLogin.getUserId());
        mapMessage.put(FirebaseConstants.DATABASE_DISCUSSION_ID,discussionId);
        mapMessage.put(FirebaseConstants.DATABASE_MESSAGE_ID,docRef.getId());
        docRef.set(mapMessage).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                String error=null;
                if(task.isSuccessful()){

                }else{
                    error = task.getException().getLocalizedMessage();
                }
                callbackEdit.callBack(error);
            }
        });
        updateLastMessage(userIdSecond,mapMessage);
        AppSingleton appSingleton = AppSingleton.getInstance(context);
        // The sender's first name comes from the cache, so the user map must be loaded.
        String senderName = (String) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_FIRST_NAME);
        // mapMessage must carry a message type; a null type throws at the comparison below, after
        // the message write has already started.
        String messageType = (String) mapMessage.get(FirebaseConstants.DATABASE_MESSSAGE_TYPE);
        String body="";
        if(messageType.equals(FirebaseConstants.DATABASE_MESSSAGE_TYPE_TEXT)){
            body = (String) mapMessage.get(FirebaseConstants.DATABASE_MESSSAGE_TEXT);
        }else if(messageType.equals(FirebaseConstants.DATABASE_MESSSAGE_TYPE_AUDIO)){
            // Types other than text, audio and image keep an empty body.
            body = "\uD83C\uDFA4 Message audio";
        }else if(messageType.equals(FirebaseConstants.DATABASE_MESSSAGE_TYPE_IMAGE)){
            body = "\uD83D\uDCF7 Photo";
        }
        createNotification(MyFirebaseLogin.getUserId(),userIdSecond, FirebaseConstants.DATABASE_NOTIFICATIONS_TYPE_CHAT, senderName, body, new MyCallbackEdit() {
            @Override
            public void callBack(String error) {

            }
        });
    }

    /**
     * Sets the discussion's last-message text, sender and timestamp. Only text messages supply
     * text; other types store an empty string. It is fire-and-forget, and update fails without any
     * report if the discussion does not exist.
     */
    public static void updateLastMessage(String secondUserId, Map<String,Object> mapMessage){
        String messageType = (String) mapMessage.get(FirebaseConstants.DATABASE_MESSSAGE_TYPE);
        String lastMessage="";
        if(messageType.equals(FirebaseConstants.DATABASE_MESSSAGE_TYPE_TEXT)){
            lastMessage = (String) mapMessage.get(FirebaseConstants.DATABASE_MESSSAGE_TEXT);
        }
        String discussionId = disucussionId(MyFirebaseLogin.getUserId(),secondUserId);
        DocumentReference document = FirebaseFirestore.getInstance().collection(FirebaseConstants.DATABASE_PATH_DISCUSSIONS)
                .document(discussionId);
        Map<String,Object> data= new HashMap<>();
        data.put(FirebaseConstants.DATABASE_DISCUSSION_LAST_MESSAGE_USER,MyFirebaseLogin.getUserId());
        data.put(FirebaseConstants.DATABASE_TIMESTAMP,FieldValue.serverTimestamp());
        data.put(FirebaseConstants.DATABASE_DISCUSSION_LAST_MESSAGE,lastMessage);
        document.update(data);
    }

    /**
     * Files a report by the signed-in user about userIdDest in a new auto-id document, storing its
     * own id and a treated flag set to false.
     */
    public static void signalerUser(String userIdDest,String description,final MyCallbackEdit callbackEdit){
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference document = db.collection(FirebaseConstants.DATABASE_PATH_SIGNALEMENTS).document();
        Map<String,Object> map = new HashMap<>();
        map.put(FirebaseConstants.DATABASE_DOCUMENT_ID,document.getId());
        map.put(FirebaseConstants.DATABASE_TIMESTAMP, FieldValue.serverTimestamp());
        map.put(FirebaseConstants.DATABASE_SIGNALEMENT_DESCRIPTION,description);
        map.put(FirebaseConstants.DATABASE_SIGNALEMENT_USER_SRC,MyFirebaseLogin.getUserId());
        map.put(FirebaseConstants.DATABASE_SIGNALEMENT_USER_DEST,userIdDest);
        map.put(FirebaseConstants.DATABASE_SIGNALEMENT_TREATED,false);
        document.set(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                String error=null;
                if(task.isSuccessful()){

                }else{
                    error = task.getException().getLocalizedMessage();
                }
                callbackEdit.callBack(error);
            }
        });
    }

    /**
     * Sets the discussion's blocked-users field to a one-element list holding userId, replacing
     * any list already there. Once set, both discussion queries above skip this discussion for
     * both users.
     */
    public static void bloquerUtilisateur(String userId, final MyCallbackEdit callbackEdit){
        String discussionId = disucussionId(MyFirebaseLogin.getUserId(),userId);
        DocumentReference document = FirebaseFirestore.getInstance().collection(FirebaseConstants.DATABASE_PATH_DISCUSSIONS).document(discussionId);
        Map<String,Object> data = new HashMap<>();
        ArrayList<String> listUsers= new ArrayList<>();
        listUsers.add(userId);
        data.put(FirebaseConstants.DATABASE_DISCUSSION_BLOCKED_USERS,listUsers);
        // update needs an existing discussion document; blocking a user with no discussion reports
        // an error.
        document.update(data).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                String error=null;
                if(task.isSuccessful()){

                }else{
                    error = task.getException().getLocalizedMessage();
                }
                callbackEdit.callBack(error);
            }
        });
    }
    /**
     * Sets the active flag on the signed-in user's profile and mirrors it, with a visits
     * timestamp, into the top-level visits document. The callback reports only the profile update.
     */
    public static void setAccountActif(boolean bActif,final MyCallbackEdit callbackEdit){
        DocumentReference profilRef = FirebaseFirestore.getInstance().collection(FirebaseConstants.DATABASE_PATH_USERS)
                .document(MyFirebaseLogin.getUserId());
        Map<String,Object> mapProfil = new HashMap<>();
        mapProfil.put(FirebaseConstants.DATABASE_USER_ACTIF,bActif);
        mapProfil.put(FirebaseConstants.DATABASE_TIMESTAMP,FieldValue.serverTimestamp());
        profilRef.update(mapProfil).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                String error=null;
                if(task.isSuccessful()){

                }else{
                    error = task.getException().getLocalizedMessage();
                }
                callbackEdit.callBack(error);
            }
        });
        FieldValue timestamp = FieldValue.serverTimestamp();
        Map<String,Object> mapVisites = new HashMap<>();
        mapVisites.put(FirebaseConstants.DATABASE_TIMESTAMP_VISITES,timestamp);
        mapVisites.put(FirebaseConstants.DATABASE_USER_ACTIF,bActif);
        // This merge's outcome is ignored, so the two documents can disagree if only one write
        // succeeds.
        MyFirestore.mergeData( mapVisites,FirebaseConstants.DATABASE_PATH_VISITES_USERS+ "/"+MyFirebaseLogin.getUserId(),new MyCallbackEdit() {
            @Override
            public void callBack(String error) {

            }
        });
    }
    // Same id for both users, whichever order they are passed in
    public static String disucussionId(String userId1, String userId2){
        String discussionId;
        if(userId1.compareTo(userId2)<0){
            discussionId = userId2+"_"+userId1;
        }else{
            discussionId = userId1+"_"+userId2;
        }
        return discussionId;
    }
    /**
     * Adds an auto-id document to the notifications collection describing who notifies whom, with
     * its own id stored under the key field. callbackEdit must not be null, as it is called on
     * completion without a check.
     */
    public static void createNotification(String userIdSrc, String userIdDest,String type, String title, String body, final MyCallbackEdit callbackEdit){
        final DocumentReference document = FirebaseFirestore.getInstance().collection(FirebaseConstants.DATABASE_PATH_NOTIFICATIONS).document();
        Map<String,Object> map = new HashMap<>();
        map.put(FirebaseConstants.DATABASE_NOTIFICATIONS_TYPE,type);
        map.put(FirebaseConstants.DATABASE_NOTIFICATIONS_TITLE,title);
        map.put(FirebaseConstants.DATABASE_NOTIFICATIONS_BODY,body);
        map.put(FirebaseConstants.DATABASE_NOTIFICATIONS_ID_SOURCE,userIdSrc);
        map.put(FirebaseConstants.DATABASE_NOTIFICATIONS_ID_DEST,userIdDest);
        map.put(FirebaseConstants.DATABASE_NOTIFICATIONS_KEY,document.getId());
        map.put(FirebaseConstants.DATABASE_TIMESTAMP,FieldValue.serverTimestamp());
        document.set(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                String error=null;
                if(task.isSuccessful()){

                }else{
                    error = task.getException().getLocalizedMessage();
                }
                callbackEdit.callBack(error);
            }
        });
    }

    /**
     * Single-document reads: map holds the data on success and is null otherwise; error is null on
     * success.
     */
    public interface MyCallback{
        public void callBack(Map<String,Object> map, String error);
    }
    /**
     * List reads and listeners; depending on the method a failure gives a null or an empty list
     * together with the error.
     */
    public interface MyCallbackArray{
        public void callBack(ArrayList<Map<String,Object>> listProfils, String error);
    }
    /**
     * Writes and deletes: a null error means the operation succeeded.
     */
    public interface MyCallbackEdit{
        public void callBack(String error);
    }
    /**
     * Like MyCallbackEdit, with the id of the created document, which is passed even when the
     * write fails.
     */
    public interface MyCallbackEdit2{
        public void callBack(String error,String documentId);
    }

}
