/*
 * Starts the app: it initialises Realm, then asks Firebase Dynamic Links whether the launch intent
 * carries a link, and waits for that task to complete. On completion it first stores any link as
 * text in shared preferences under "deep_link", then branches on the sign-in state. A signed-in
 * user gets AppSingleton.loadUserData first, and openMain runs from its callback. A signed-out
 * user goes straight to openMain. openMain is the only exit, and it runs only after the link
 * lookup has finished.
 */
package com.cybetia.kacylove.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.cybetia.kacylove.MainActivity;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseLogin;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import io.realm.Realm;

/**
 * Launch screen. It does what must happen before any screen (Realm), keeps an incoming referral
 * link under "deep_link" for the sign-up, loads a signed-in user's data (their actions, the push
 * token), then opens MainActivity, which sends a signed-out user to LoginActivity.
 */
public class LunchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Realm is initialised synchronously, before the asynchronous lookup starts, so it is
        // ready before any callback or later screen runs.
        Realm.init(getApplicationContext());

        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnCompleteListener(new OnCompleteListener<PendingDynamicLinkData>() {
                    @Override
                    public void onComplete(@NonNull Task<PendingDynamicLinkData> task) {
                        // A failed task, a null result (no link in the intent) or a null link all
                        // skip the write, and any earlier "deep_link" value is kept.
                        if (task.isSuccessful() && task.getResult() != null && task.getResult().getLink() != null) {
                            MyFunctions.setObjectSharedPreferences(LunchActivity.this, "deep_link", task.getResult().getLink().toString());
                        }
                        if (MyFirebaseLogin.isConnected()) {
                            // The error and userExist arguments are ignored, so MainActivity opens
                            // even when loading fails.
                            AppSingleton.getInstance(LunchActivity.this).loadUserData(LunchActivity.this, new AppSingleton.LoadCallback() {
                                @Override
                                public void callBack(String error, boolean userExist) {
                                    openMain();
                                }
                            });
                        } else {
                            openMain();
                        }
                    }
                });
    }

    private void openMain() {
        startActivity(new Intent(LunchActivity.this, MainActivity.class));
        // Finishing removes the launch screen, so pressing back from MainActivity does not return
        // here.
        finish();
    }
}
