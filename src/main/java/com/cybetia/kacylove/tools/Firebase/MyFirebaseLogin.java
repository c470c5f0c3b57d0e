package com.cybetia.kacylove.tools.Firebase;

import android.content.Context;

import com.cybetia.kacylove.tools.AppSingleton;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * The signed-in account, as Firebase Auth knows it.
 */
public class MyFirebaseLogin {

    /**
     * Uid of the signed-in user, or null when nobody is signed in.
     */
    public static String getUserId() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return null;
        }
        return user.getUid();
    }

    public static boolean isConnected() {
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    /**
     * Signs out of Firebase and Facebook, and drops the cached user document so that the next
     * account loads its own.
     */
    public static void logOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        LoginManager.getInstance().logOut();
        AppSingleton.getInstance(context).userMap = null;
    }
}
