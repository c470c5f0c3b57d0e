/*
 * Runs the login screen, which offers two ways in: phone number with an SMS code, and Facebook.
 * Both end in a Firebase sign-in followed by loading the user's stored data through AppSingleton.
 * Phone login calls verifyPhoneNumber with the shared mCallbacks. Either the SDK verifies the
 * number on its own and signInWithPhoneAuthCredential runs here, or onCodeSent hands the
 * verification ID to PhoneCodeActivity, which repeats the same post-sign-in steps. Facebook login
 * goes through a LoginButton whose result arrives in onActivityResult, passes through
 * mCallbackManager and then reaches handleFacebookAccessToken. The progressHUD field is shared by
 * these paths: it is shown before each asynchronous step and dismissed in the callbacks that end
 * it.
 */
package com.cybetia.kacylove.ui.Login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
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
import java.util.concurrent.TimeUnit;

public class LoginActivity extends AppCompatActivity {

    public static final String TAG = "custom_kacy";

    /**
     * Phone number input. It gets a country prefix on first focus when empty, and
     * actionPhoneSignIn reads it as the number to verify.
     */
    private EditText editText;
    /**
     * Replaced with a new HUD each time actionPhoneSignIn or onActivityResult runs; the
     * verification, Facebook and sign-in callbacks dismiss whichever instance is current.
     */
    private KProgressHUD progressHUD;
    /**
     * Stored from onCodeSent; this is the token Firebase issues for asking it to resend the same
     * code.
     */
    private PhoneAuthProvider.ForceResendingToken mResendToken;
    /**
     * Built once in onCreate and passed to every verifyPhoneNumber call, so it must exist before
     * actionPhoneSignIn runs.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;

    /**
     * Set in onCodeSent; the same value goes to PhoneCodeActivity, which builds the credential
     * from it and the typed code.
     */
    private String mVerificationId;
    /**
     * Created in onCreate and fed in onActivityResult; the callback registered on the LoginButton
     * fires only once onActivityResult forwards the result to this manager.
     */
    private CallbackManager mCallbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        //CGU et Politique de confidentialité
        TextView tv_cgu = findViewById(R.id.tvCgu);
        // The span offsets below are character indexes into this resource text.
        String myText = getString(R.string.login_cgu);
        SpannableString spannableString = new SpannableString(myText);

        // Tapping this span opens the terms page in whatever app handles ACTION_VIEW for that
        // address.
        ClickableSpan clickableSpan_cgu = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/cgu.html")));
            }
        };

        // Tapping this span opens the privacy policy page the same way.
        ClickableSpan clickableSpan_politique = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/politique-confidentialite.html")));
            }
        };

        // Fixed offsets, start inclusive and end exclusive, so they must be updated whenever the
        // login_cgu text or a translation changes length; an end past the text length makes
        // setSpan throw IndexOutOfBoundsException.
        spannableString.setSpan(clickableSpan_cgu, 38, 72, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The second span runs from its start offset to the text's current length, so its end
        // follows the text instead of being fixed.
        spannableString.setSpan(clickableSpan_politique, 86, myText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_cgu.setText(spannableString, TextView.BufferType.SPANNABLE);
        // Without LinkMovementMethod the TextView shows the spans but passes no taps to their
        // onClick.
        tv_cgu.setMovementMethod(LinkMovementMethod.getInstance());


        //Langue utilisée pour les sms
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // Sets the language Firebase uses for the SMS it sends during phone verification, on the
        // shared FirebaseAuth instance.
        mAuth.setLanguageCode("fr");


        //Code phone Login
        editText = findViewById(R.id.editText1);
        // When the field gains focus while empty, a country prefix is added so the number reaches
        // verifyPhoneNumber in international form.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    String val = editText.getText().toString();
                    if (val.equals("")) {
                        // The append is posted to run 100 ms later on the UI thread's looper
                        // instead of inside the focus callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                editText.append("+33");
                            }
                        }, 100);
                    }
                }
            }
        });
        
        // Receives the three outcomes of verifyPhoneNumber: verified without a typed code, failed,
        // or code sent.
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // This callback will be invoked in two situations:
                // 1 - Instant verification. In some cases the phone number can be instantly
                //     verified without needing to send or enter a verification code.
                // 2 - Auto-retrieval. On some devices Google Play services can automatically
                //     detect the incoming verification SMS and perform verification without
                //     user action.
                Log.d(TAG, "onVerificationCompleted:" + credential);
                // The credential is already complete here, so sign-in happens in this activity and
                // PhoneCodeActivity is never opened.
                signInWithPhoneAuthCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                // This callback is invoked in an invalid request for verification is made,
                // for instance if the the phone number format is not valid.
                Log.w(TAG, "onVerificationFailed", e);
                // Closes the HUD shown by actionPhoneSignIn, since the flow stops here.
                progressHUD.dismiss();

                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    // Invalid request
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    // The SMS quota for the project has been exceeded
                }
                // Whatever the exception type, the user sees Firebase's own localized message.
                MyFunctions.myAlertMessage(LoginActivity.this, e.getLocalizedMessage(), "Erreur");

            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                // The SMS verification code has been sent to the provided phone number, we
                // now need to ask the user to enter the code and then construct a credential
                // by combining the code with a verification ID.
                Log.d(TAG, "onCodeSent:" + verificationId);

                // Save verification ID and resending token
                mVerificationId = verificationId;
                // Saved alongside the verification ID; it is what a resend request would need.
                mResendToken = token;
                progressHUD.dismiss();

                // LoginActivity is not finished here, so going back from the code screen returns
                // to this one.
                Intent intent = new Intent(LoginActivity.this, PhoneCodeActivity.class);
                // The verification ID travels under VERIFICATION_KEY, and PhoneCodeActivity reads
                // it in onCreate with that same constant.
                intent.putExtra(PhoneCodeActivity.VERIFICATION_KEY, verificationId);
                startActivity(intent);

            }

        };

        //Login Facebook
        // Initialize Facebook Login button
        mCallbackManager = CallbackManager.Factory.create();
        LoginButton loginButton = findViewById(R.id.login_button_facebook);
        // WEB_ONLY makes the Facebook SDK log in through its web dialog rather than through the
        // installed Facebook app.
        loginButton.setLoginBehavior(LoginBehavior.WEB_ONLY);

        // Requests the email and public profile read permissions from Facebook.
        loginButton.setReadPermissions("email", "public_profile");
        // This callback fires when mCallbackManager processes the login result forwarded in
        // onActivityResult.
        loginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "facebook:onSuccess:" + loginResult);
                // The HUD shown in onActivityResult stays up through the Firebase sign-in and data
                // load that start here.
                handleFacebookAccessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "facebook:onCancel");
                // Cancelling ends the flow, so the HUD opened in onActivityResult is closed
                // without any message.
                progressHUD.dismiss();
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG, "facebook:onError", error);
                progressHUD.dismiss();
                MyFunctions.myAlertMessage(LoginActivity.this, error.getLocalizedMessage(), "Erreur");
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The HUD is created before forwarding the result, so the Facebook callbacks that dismiss
        // it find it already set.
        progressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        // Pass the activity result back to the Facebook SDK
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    //Facebook sign in
    private void handleFacebookAccessToken(AccessToken token) {
        Log.d(TAG, "handleFacebookAccessToken:" + token);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // Turns the Facebook access token into a Firebase credential, so the Firebase account is
        // tied to the Facebook identity.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        // Registering the listener with the activity makes Play services remove it when the
        // activity stops.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, load the user's data
                            Log.d(TAG, "signInWithCredential:success");
                            mAuth.getCurrentUser();
                            final AppSingleton appSingleton = AppSingleton.getInstance(LoginActivity.this);
                            // loadUserData reports a null error on success, and userExist tells
                            // whether stored data was found for the signed-in user.
                            appSingleton.loadUserData(LoginActivity.this, new AppSingleton.LoadCallback() {
                                @Override
                                public void callBack(String error, boolean userExist) {
                                    if (error == null) {
                                        if(userExist){
                                            //check si profil autorisé
                                            boolean isForbidden = false;
                                            try {
                                                // If the flag is absent, get returns null and
                                                // unboxing throws NullPointerException; a
                                                // non-Boolean value throws ClassCastException. Both
                                                // are caught, so isForbidden stays false and the
                                                // user is let in.
                                                isForbidden = (boolean) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_FORBIDDEN);
                                            } catch (Exception e){
                                                e.printStackTrace();
                                            }

                                            if (isForbidden){
                                                try {
                                                    progressHUD.dismiss();
                                                }catch (Exception e){}
                                                MyFunctions.myAlertMessage(LoginActivity.this, "Votre profil de correspond pas aux critères Coeur-Club, il a donc été bloqué par notre équipe de validation. Vous pouvez contacter notre WebMaster par mail aide@mail.example. Merci de votre compréhension.", "Erreur");
                                                // The Firebase session is closed so a blocked
                                                // account does not stay signed in, and return skips
                                                // loading profiles.
                                                MyFirebaseLogin.logOut(LoginActivity.this);
                                                return;
                                            }

                                            // MainActivity is opened only after loadProfilsFirst
                                            // answers, whatever value it passes back.
                                            appSingleton.loadProfilsFirst(LoginActivity.this, new MyFirestore.MyCallbackEdit() {
                                                @Override
                                                public void callBack(String val) {
                                                    try {
                                                        progressHUD.dismiss();
                                                    }catch (Exception e){}
                                                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                                    // CLEAR_TOP removes activities above an existing
                                                    // MainActivity in the task. LoginActivity is not
                                                    // finished on this path, unlike the phone sign-in
                                                    // path.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                }
                                            });
                                        } else {
                                            try {
                                                progressHUD.dismiss();
                                            }catch (Exception e){}
                                            // The connection type is saved both in shared
                                            // preferences and in the map handed to registration.
                                            MyFunctions.setObjectSharedPreferences(LoginActivity.this, FirebaseConstants.DATABASE_USER_CONNEXION_TYPE, FirebaseConstants.DATABASE_USER_CONNEXION_TYPE_FACEBOOK);
                                            // New account: the map seeds registration with the
                                            // connection type, the Firebase user ID and the active
                                            // flag set to true.
                                            HashMap<String, Object> map = new HashMap<String, Object>();
                                            map.put(FirebaseConstants.DATABASE_USER_CONNEXION_TYPE, FirebaseConstants.DATABASE_USER_CONNEXION_TYPE_FACEBOOK);
                                            map.put(FirebaseConstants.DATABASE_USER_ID, MyFirebaseLogin.getUserId());
                                            map.put(FirebaseConstants.DATABASE_USER_ACTIF, true);
                                            Intent intent = new Intent(LoginActivity.this, InscriptionPrenomActivity.class);
                                            // A HashMap is Serializable, so it travels whole as
                                            // the "mapUser" extra.
                                            intent.putExtra("mapUser", map);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        }
                                    } else {
                                        try {
                                            progressHUD.dismiss();
                                        }catch (Exception e){}
                                        // Shows the error text from loadUserData and also writes
                                        // it to the log.
                                        MyFunctions.myAlertMessage(LoginActivity.this, error, "Erreur");
                                        Log.d("Erreur", error);
                                    }
                                }
                            });

                        } else {
                            // If sign in fails, display a message to the user.
                            progressHUD.dismiss();
                            // Firebase sign-in failed; its exception message is shown as is.
                            MyFunctions.myAlertMessage(LoginActivity.this, task.getException().getLocalizedMessage(), "Erreur");
                        }
                    }
                });
    }


    //Facebook Button
    public void actionFacebookSignIn(View v){
        // Clicking the LoginButton in code starts the same SDK flow, and reaches the same
        // registered callback, as a direct tap on it would.
        LoginButton loginButton = findViewById(R.id.login_button_facebook);
        loginButton.callOnClick();
    }


    //Phone Number Login
    public void actionPhoneSignIn(View v){

        // Spaces are removed only for the emptiness test, so "   " is rejected, while "+33 6 ..."
        // is passed on exactly as typed.
        String number = editText.getText().toString();
        if(number.replace (" ", "").equals("")){
            MyFunctions.myAlertMessage(LoginActivity.this,"Veuillez entrer votre  numéro de téléphone", "Erreur");
            return;
        }

        // Shown before verification starts; onVerificationFailed, onCodeSent or the sign-in chain
        // after onVerificationCompleted dismisses it.
        progressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        // The 60-second timeout bounds how long automatic SMS retrieval is attempted, and passing
        // this activity ties the callbacks to its lifecycle.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                number,        // Phone number to verify
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                mCallbacks);        // OnVerificationStateChangedCallbacks

    }

    /**
     * Only onVerificationCompleted reaches this method; it mirrors the sign-in chain in
     * PhoneCodeActivity.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        final FirebaseAuth mAuth = FirebaseAuth.getInstance();

        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, load the user's data
                            final AppSingleton appSingleton = AppSingleton.getInstance(LoginActivity.this);
                            appSingleton.loadUserData(LoginActivity.this, new AppSingleton.LoadCallback() {
                                @Override
                                public void callBack(String error, boolean userExist) {
                                    // The HUD is closed as soon as loadUserData answers, so
                                    // loadProfilsFirst runs with no spinner showing on this path.
                                    progressHUD.dismiss();
                                    if (error == null) {
                                        if(userExist){
                                            //check si profil autorisé
                                            boolean isForbidden = false;
                                            try {
                                                isForbidden = (boolean) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_FORBIDDEN);
                                            } catch (Exception e){
                                                e.printStackTrace();
                                            }

                                            if (isForbidden){
                                                try {
                                                    progressHUD.dismiss();
                                                }catch (Exception e){}
                                                MyFunctions.myAlertMessage(LoginActivity.this, "Votre profil de correspond pas aux critères Coeur-Club, il a donc été bloqué par notre équipe de validation. Vous pouvez contacter notre WebMaster par mail aide@mail.example. Merci de votre compréhension.", "Erreur");
                                                MyFirebaseLogin.logOut(LoginActivity.this);
                                                return;
                                            }

                                            appSingleton.loadProfilsFirst(LoginActivity.this, new MyFirestore.MyCallbackEdit() {
                                                @Override
                                                public void callBack(String val) {
                                                    try {
                                                        progressHUD.dismiss();
                                                    }catch (Exception e){}
                                                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                                    startActivity(intent);
                                                    // finish() removes LoginActivity, so back from
                                                    // MainActivity does not return to the login screen.
                                                    finish();
                                                }
                                            });
                                        } else {
                                            try {
                                                progressHUD.dismiss();
                                            }catch (Exception e){}
                                            MyFunctions.setObjectSharedPreferences(LoginActivity.this, FirebaseConstants.DATABASE_USER_CONNEXION_TYPE, FirebaseConstants.DATABASE_USER_CONNEXION_TYPE_SMS);
                                            HashMap<String, Object> map = new HashMap<String, Object>();
                                            map.put(FirebaseConstants.DATABASE_USER_CONNEXION_TYPE, FirebaseConstants.DATABASE_USER_CONNEXION_TYPE_SMS);
                                            map.put(FirebaseConstants.DATABASE_USER_ID, MyFirebaseLogin.getUserId());
                                            map.put(FirebaseConstants.DATABASE_USER_ACTIF, true);
                                            Intent intent = new Intent(LoginActivity.this, InscriptionPrenomActivity.class);
                                            intent.putExtra("mapUser", map);
                                            startActivity(intent);
                                            // As on the existing-user path, the login screen is
                                            // finished once registration starts.
                                            finish();
                                        }
                                    } else {
                                        MyFunctions.myAlertMessage(LoginActivity.this, error, "Erreur");
                                    }
                                }
                            });

                        } else {
                            // Sign in failed, display a message
                            try {
                                progressHUD.dismiss();
                            }catch (Exception e){}
                            // An invalid-credentials failure means the SMS code did not match, so
                            // a fixed message replaces Firebase's text.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                                MyFunctions.myAlertMessage(LoginActivity.this, "Vous n'avez pas entré le bon code de validation", "Erreur");
                            } else {
                                MyFunctions.myAlertMessage(LoginActivity.this, task.getException().getLocalizedMessage(), "Erreur");
                            }

                        }
                    }
                });
    }
}
