/*
 * Second step of SMS login: it takes the verification ID that LoginActivity's onCodeSent put in
 * the intent, combines it with the code the user types, and signs in to Firebase. After sign-in it
 * follows the same path as LoginActivity. It loads user data through AppSingleton and logs out an
 * account flagged forbidden. An existing account goes to MainActivity once profiles load; a new
 * one goes to InscriptionPrenomActivity with a seed map. progressHUD is shown in actionSend and
 * dismissed in whichever callback ends that chain.
 */
package com.cybetia.kacylove.ui.Login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.cybetia.kacylove.MainActivity;
import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseLogin;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.cybetia.kacylove.ui.Login.Inscription.InscriptionPrenomActivity;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.HashMap;

public class PhoneCodeActivity extends AppCompatActivity {

    /**
     * Intent extra key shared with LoginActivity, which writes the verification ID under it.
     */
    public static String VERIFICATION_KEY = "VERIFICATION_KEY";

    private KProgressHUD progressHUD;
    /**
     * Read once in onCreate and used for each credential built in actionSend, so retries after a
     * wrong code reuse the same ID.
     */
    private String verificationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_code);
        // The activity must be started with an intent carrying this extra; getExtras() returns
        // null for an intent without extras, and this line would then throw.
        verificationId = getIntent().getExtras().getString(VERIFICATION_KEY);
    }

    /**
     * Takes a View so it can serve as a click handler; it checks the typed code, builds the
     * credential and starts sign-in.
     */
    public void actionSend(View v){
        EditText edittext_code = findViewById(R.id.editText1);
        String code = edittext_code.getText().toString();
        // Spaces are removed only for the emptiness test; the code goes to getCredential exactly
        // as typed.
        if(code.replace(" ", "").equals("")){
            MyFunctions.myAlertMessage(PhoneCodeActivity.this,"Veuillez entrer le code de validation reçu par sms", "Erreur");
            return;
        }

        // Building the credential makes no network call; a wrong code is only detected when
        // signInWithCredential fails.
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        // Shown after the input checks pass, so an empty code never leaves a spinner up.
        progressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
        signInWithPhoneAuthCredential(credential);
    }

    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
       // Listener bound to this activity, so Play services removes it when the activity stops.
       FirebaseAuth.getInstance().signInWithCredential(credential)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Sign in success, load the user's data
                                task.getResult().getUser();
                                final AppSingleton appSingleton = AppSingleton.getInstance(PhoneCodeActivity.this);
                                appSingleton.loadUserData(PhoneCodeActivity.this, new AppSingleton.LoadCallback() {
                                    @Override
                                    public void callBack(String error, boolean userExist) {

                                        if (error == null) {
                                            if(userExist){
                                                //check si profil autorisé
                                                boolean isForbidden = false;
                                                try {
                                                    // A missing flag makes unboxing throw
                                                    // NullPointerException and a non-Boolean value
                                                    // throws ClassCastException; both are caught,
                                                    // leaving isForbidden false.
                                                    isForbidden = (boolean) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_FORBIDDEN);
                                                } catch (Exception e){
                                                    e.printStackTrace();
                                                }

                                                if (isForbidden){
                                                    try {
                                                        progressHUD.dismiss();
                                                    }catch (Exception e){}
                                                    MyFunctions.myAlertMessage(PhoneCodeActivity.this, "Votre profil de correspond pas aux critères Coeur-Club, il a donc été bloqué par notre équipe de validation. Vous pouvez contacter notre WebMaster par mail aide@mail.example. Merci de votre compréhension.", "Erreur");
                                                    // Signs the blocked account out and stays on this
                                                    // screen, skipping profile loading.
                                                    MyFirebaseLogin.logOut(PhoneCodeActivity.this);
                                                    return;
                                                }

                                                // MainActivity opens only after profiles load, and
                                                // finish() removes the code screen from the stack.
                                                appSingleton.loadProfilsFirst(PhoneCodeActivity.this, new MyFirestore.MyCallbackEdit() {
                                                    @Override
                                                    public void callBack(String val) {
                                                        try {
                                                            progressHUD.dismiss();
                                                        }catch (Exception e){}
                                                        Intent intent = new Intent(PhoneCodeActivity.this, MainActivity.class);
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                });
                                            } else {
                                                try {
                                                    progressHUD.dismiss();
                                                }catch (Exception e){}
                                                // Stores SMS as the connection type in preferences
                                                // and in the registration seed map.
                                                MyFunctions.setObjectSharedPreferences(PhoneCodeActivity.this, FirebaseConstants.DATABASE_USER_CONNEXION_TYPE, FirebaseConstants.DATABASE_USER_CONNEXION_TYPE_SMS);
                                                HashMap<String, Object> map = new HashMap<String, Object>();
                                                map.put(FirebaseConstants.DATABASE_USER_CONNEXION_TYPE, FirebaseConstants.DATABASE_USER_CONNEXION_TYPE_SMS);
                                                map.put(FirebaseConstants.DATABASE_USER_ID, MyFirebaseLogin.getUserId());
                                                map.put(FirebaseConstants.DATABASE_USER_ACTIF, true);
                                                Intent intent = new Intent(PhoneCodeActivity.this, InscriptionPrenomActivity.class);
                                                intent.putExtra("mapUser", map);
                                                // On this new-user path the activity is not
                                                // finished, unlike the existing-user path above.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                            }
                                        } else {
                                            try {
                                                progressHUD.dismiss();
                                            }catch (Exception e){}
                                            MyFunctions.myAlertMessage(PhoneCodeActivity.this, error, "Erreur");
                                        }
                                    }
                                });

                            } else {
                                // Sign in failed, display a message
                                try {
                                    progressHUD.dismiss();
                                }catch (Exception e){}
                                // Invalid credentials here mean a wrong SMS code, so a fixed
                                // message replaces Firebase's text.
                                if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                    MyFunctions.myAlertMessage(PhoneCodeActivity.this,"Vous n'avez pas entré le bon code de validation", "Erreur");
                                } else {
                                    MyFunctions.myAlertMessage(PhoneCodeActivity.this, task.getException().getLocalizedMessage(), "Erreur");
                                }

                            }
                        }
                    });
    }
}
