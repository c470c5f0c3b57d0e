/*
 * Lets the signed-in user deactivate, reactivate or permanently delete their account. A switch
 * mirrors the cached user map's active flag in inverted form. Turning it on asks for confirmation
 * and then writes the flag as false through MyFirestore; turning it off writes true at once.
 * Either result is copied into the cache before the switch is redrawn from it. Deletion asks for
 * confirmation, calls a Firebase callable function, and on success clears the cache, logs out and
 * returns to LunchActivity. When no user id is found, the confirmed action only logs out and goes
 * back to LunchActivity.
 */
package com.cybetia.kacylove.ui.Tabbar.MonCompte.Reglages;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseLogin;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.cybetia.kacylove.ui.LunchActivity;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.HashMap;
import java.util.Map;

public class DesactiverActivity extends AppCompatActivity {

    /**
     * Process-wide singleton whose userMap caches the current user's fields; the switch reads and
     * writes its active flag there, so the map must be loaded before reloadSwitch runs.
     */
    private AppSingleton appSingleton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_desactiver);
        appSingleton = AppSingleton.getInstance(this);

        // If the user map is not cached yet it is loaded first, and the switch is set only once
        // loading reports no error; on error the switch keeps its layout default.
        if (appSingleton.userMap == null){
            appSingleton.loadCurrentUser(this, new AppSingleton.LoadCallback2() {
                @Override
                public void callBack(String error) {
                    if (error == null){
                        reloadSwitch();
                    }
                }
            });
        } else {
            // Here the switch is set before its listener is attached below, so this first
            // setChecked sends no request.
            reloadSwitch();
        }

        Switch switchActif = findViewById(R.id.switchActif);
        // When the map loads asynchronously, reloadSwitch runs after this listener exists, which
        // is why the guard at the top of onCheckedChanged is needed.
        switchActif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A change that only shows the stored state (reloadSwitch) asks for nothing.
                if (appSingleton.userMap != null && isChecked != (boolean) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_ACTIF)) return;
                // Example: with the flag true the switch shows off; the user turns it on,
                // isChecked (true) equals the flag, so the guard passes and this deactivation
                // branch runs.
                if (isChecked) {
                    MyFunctions.mypopMessage(DesactiverActivity.this, "Es-tu certain de vouloir désactiver ton compte?", "Attention", "Désactiver", "Annuler", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Without a signed-in user id there is no account to update, so the
                            // cache is dropped and the user is logged out and sent to
                            // LunchActivity; CLEAR_TOP closes any activities above an existing
                            // LunchActivity in the task.
                            if (MyFirebaseLogin.getUserId() == null) {
                                appSingleton.userMap = null;
                                MyFirebaseLogin.logOut(getApplicationContext());
                                Intent i = new Intent(DesactiverActivity.this, LunchActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                            }else {
                                // The spinner dims the screen while the write is in flight, and
                                // the callback dismisses it on both success and error.
                                final KProgressHUD hud = KProgressHUD.create(DesactiverActivity.this)
                                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                        .setAnimationSpeed(2)
                                        .setDimAmount(0.5f)
                                        .show();
                                MyFirestore.setAccountActif(false, new MyFirestore.MyCallbackEdit() {
                                    @Override
                                    public void callBack(String error) {
                                        // The cache is changed only after the write succeeds, so
                                        // on error it still holds the old value.
                                        if (error == null) {
                                            appSingleton.userMap.put(FirebaseConstants.DATABASE_USER_ACTIF, false);
                                        } else {
                                            MyFunctions.myAlertMessage(DesactiverActivity.this, error, "Erreur");
                                        }
                                        hud.dismiss();
                                        // Redrawing from the cache moves the switch back to off
                                        // after a failed write; that setChecked matches the stored
                                        // state, so the guard stops it from starting another
                                        // request.
                                        reloadSwitch();
                                    }
                                });
                            }
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling returns the switch to off, the state the cached flag
                            // still describes.
                            reloadSwitch();
                        }
                    });
                } else {

                    // Turning the switch off reactivates the account straight away, with no
                    // confirmation dialog.
                    final KProgressHUD hud = KProgressHUD.create(DesactiverActivity.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setAnimationSpeed(2)
                            .setDimAmount(0.5f)
                            .show();
                    MyFirestore.setAccountActif(true, new MyFirestore.MyCallbackEdit() {
                        @Override
                        public void callBack(String error) {
                            // As in deactivation, the cached flag follows the server only on
                            // success, and the switch is redrawn either way.
                            if (error == null) {
                                appSingleton.userMap.put(FirebaseConstants.DATABASE_USER_ACTIF, true);
                            } else {
                                MyFunctions.myAlertMessage(DesactiverActivity.this, error, "Erreur");
                            }
                            hud.dismiss();
                            reloadSwitch();
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks for confirmation before deleting the account for good; the View argument is not read.
     */
    public void supprimerProfil(View view) {
        MyFunctions.mypopMessage(DesactiverActivity.this, "Es-tu certain de vouloir supprimer ton compte, cette action est irréversible?", "Attention", "Supprimer", "Annuler", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (MyFirebaseLogin.getUserId() == null) {
                    appSingleton.userMap = null;
                    MyFirebaseLogin.logOut(getApplicationContext());
                    Intent i = new Intent(DesactiverActivity.this, LunchActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }else {
                    FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
                    // Create the arguments to the callable function.
                    Map<String, Object> data = new HashMap<>();
                    // The callable receives a map with one entry, push set to true.
                    data.put("push", true);
                    final KProgressHUD hud = KProgressHUD.create(DesactiverActivity.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setAnimationSpeed(2)
                            .setDimAmount(0.5f)
                            .show();
                    // Calls the server function named suppresionCompte. The continuation unwraps
                    // its result data as a map; since getResult throws on a failed task, the
                    // failure reaches the completion listener as the task's exception.
                    mFunctions
                            .getHttpsCallable("suppresionCompte")
                            .call(data)
                            .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                                @Override
                                public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                                    // This continuation runs on either success or failure, but if the task
                                    // has failed then getResult() will throw an Exception which will be
                                    // propagated down.
                                    return (HashMap<String, Object>) task.getResult().getData();                                }
                            })
                            .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                                @Override
                                public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                                    // The spinner is dismissed first, so it is gone on both the
                                    // error path and the navigation path.
                                    hud.dismiss();
                                    // On failure the error's localized message is shown and the
                                    // user stays on this screen without being logged out.
                                    if (!task.isSuccessful()) {
                                        Exception e = task.getException();
                                        if (e instanceof FirebaseFunctionsException) {
                                            FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                            FirebaseFunctionsException.Code code = ffe.getCode();
                                            Object details = ffe.getDetails();
                                            MyFunctions.myAlertMessage(DesactiverActivity.this, ffe.getLocalizedMessage(), "Erreur");
                                        }else{
                                            MyFunctions.myAlertMessage(DesactiverActivity.this, e.getLocalizedMessage(), "Erreur");
                                        }
                                    }else {
                                        // On success the same cleanup as the no-user case runs:
                                        // cache cleared, logout, back to LunchActivity with
                                        // CLEAR_TOP.
                                        appSingleton.userMap = null;
                                        MyFirebaseLogin.logOut(getApplicationContext());
                                        Intent i = new Intent(DesactiverActivity.this, LunchActivity.class);
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(i);
                                    }
                                }
                            });

                }

            }
        }, new DialogInterface.OnClickListener() {
            // Cancelling deletion takes no action.
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }


    // The switch is on when the account is deactivated.
    void reloadSwitch(){
        Switch switchActif = findViewById(R.id.switchActif);
        // Reads the cached flag with a boolean cast, so userMap must be non-null and hold that
        // key; true (active) unchecks the switch and false checks it.
        if ((boolean) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_ACTIF)){
            switchActif.setChecked(false);
        }else{
            switchActif.setChecked(true);
        }
    }
}
