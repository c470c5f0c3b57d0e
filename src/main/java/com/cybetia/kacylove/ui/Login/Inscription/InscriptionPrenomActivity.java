/*
 * Collects a first name, an optional e-mail and an optional sponsor code, then forwards mapUser to
 * InscriptionImageActivity. The code field can be prefilled from a stored deep link's query
 * parameter. On next, the name is checked by validateName. When a code is entered, its profile is
 * fetched through MyFirestore.getProfil; if a profile comes back, credit entries are merged under
 * both the sponsor's path and the new user's path before moving on.
 */
package com.cybetia.kacylove.ui.Login.Inscription;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseLogin;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class InscriptionPrenomActivity extends AppCompatActivity {

    HashMap<String, Object> mapUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inscription_name);
        mapUser = (HashMap<String, Object>) getIntent().getSerializableExtra("mapUser");

        EditText etName = findViewById(R.id.editTextPrenom);
        EditText etCode = findViewById(R.id.editTextCodeCoupon);
        EditText etMail = findViewById(R.id.editTextMail);
        ImageButton imageButtonNext = findViewById(R.id.imageButtonNext);

        // A deep link string stored under "deep_link" supplies the sponsor id. Any exception while
        // reading it, such as a non-hierarchical URI refusing query parameters, leaves the code
        // field empty.
        String deepLink = MyFunctions.getValue(this, "deep_link", null);
        if (deepLink != null) {
            Uri data = Uri.parse(deepLink);
            try {
                String host = data.getAuthority();
                String path = data.getPath();
                String protocol = data.getScheme();
                Set<String> params = data.getQueryParameterNames();
                String id_parrainer = data.getQueryParameter(AppSingleton.SHARE_ID_USER);
                etCode.setText(id_parrainer);
            } catch (Exception e) {
            }
        }

        imageButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = etName.getText().toString();
                String mail = etMail.getText().toString();

                // validateName returns null for a valid name and otherwise an error message, which
                // is shown while mapUser stays unchanged.
                String validText = validateName(name);
                if (validText != null) {
                    MyFunctions.myAlertMessage(InscriptionPrenomActivity.this, validText, null);
                } else {
                    // The name is stored as typed, spaces included; spaces are only ignored during
                    // validation.
                    mapUser.put(FirebaseConstants.DATABASE_USER_FIRST_NAME, name);
                    // An empty e-mail is skipped, and a non-empty but invalid one is silently left
                    // out of mapUser rather than reported.
                    if (!TextUtils.isEmpty(mail)) {
                        if (isValidEmail(mail)) {
                            mapUser.put(FirebaseConstants.DATABASE_USER_MAIL, mail);
                        }
                    }
                    // Spaces are removed from the code, so a code made only of spaces counts as
                    // empty and goes straight to the next screen.
                    String codetest = etCode.getText().toString().replace(" ", "");
                    if (codetest.length() > 0) {
                        // The non-cancellable HUD blocks further taps until a callback dismisses
                        // it and navigates.
                        KProgressHUD hud = KProgressHUD.create(InscriptionPrenomActivity.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setCancellable(false)
                                .setAnimationSpeed(2)
                                .setDimAmount(0.5f)
                                .show();
                        MyFirestore.getProfil(codetest, new MyFirestore.MyCallback() {
                            @Override
                            public void callBack(Map<String, Object> data, String error) {

                                // A non-null profile means the code matched a user. Any other
                                // result, including an error, moves on without credits.
                                if (data != null) {
                                    Map<String, Object> valueCredits = new HashMap<>();
                                    valueCredits.put(FirebaseConstants.DATABASE_USER_NB_CREDITS, AppSingleton.NB_CREDITS_PARRAINAGE);

                                    // The first path puts the new user's id under the sponsor's
                                    // code. Navigation waits only for this write and happens
                                    // whether or not it reports an error.
                                    String mPath = FirebaseConstants.DATABASE_PATH_CREDITS_PARRAINAGE + "/" + codetest + "/" + FirebaseConstants.DATABASE_PARRAINAGES_USERS + "/" + MyFirebaseLogin.getUserId();
                                    MyFirestore.mergeData(valueCredits, mPath, new MyFirestore.MyCallbackEdit() {
                                        @Override
                                        public void callBack(String error) {
                                            hud.dismiss();
                                            startNextACtivity();
                                        }
                                    });
                                    // The mirror entry puts the sponsor's code under the new
                                    // user's id. It is started without waiting for its result.
                                    String mPathVue = FirebaseConstants.DATABASE_PATH_CREDITS_PARRAINAGE + "/" + MyFirebaseLogin.getUserId() + "/" + FirebaseConstants.DATABASE_PARRAINAGES_USERS + "/" + codetest;
                                    MyFirestore.mergeData(valueCredits, mPathVue, new MyFirestore.MyCallbackEdit() {
                                        @Override
                                        public void callBack(String error) {
                                        }
                                    });
                                } else {
                                    hud.dismiss();
                                    startNextACtivity();
                                }
                            }
                        });

                    } else {
                        startNextACtivity();
                    }


                }

            }
        });
    }

    /**
     * Forwards the same mapUser, now holding the name and optional e-mail, to the next screen.
     */
    private void startNextACtivity() {
        Intent intent = new Intent(InscriptionPrenomActivity.this, InscriptionImageActivity.class);
        intent.putExtra("mapUser", mapUser);
        startActivity(intent);
    }

    /**
     * Spaces are removed before the checks. Example: "Jo Ann" becomes "JoAnn" (5 characters,
     * accepted), while "A B" becomes "AB" (2 characters, rejected). Checks run in order: length,
     * then '.' or '@', then any digit; the first failure decides the message.
     */
    private String validateName(String s) {
        s = s.replace(" ", "");
        String reponse = null;
        if (s.length() < 3) {
            reponse = "Veuillez entrer au moins 3 caractères";
        } else if (s.contains(".") || s.contains("@")) {
            reponse = "Caractères spéciaux non autorisés";
        } else if (s.contains("1") || s.contains("2") || s.contains("3") || s.contains("4") ||
                s.contains("5") || s.contains("6") || s.contains("7") || s.contains("8") ||
                s.contains("9") || s.contains("0")) {
            reponse = "Les chiffres ne sont pas autorisés";
        }
        return reponse;
    }

    /**
     * Returns true for empty input, so an empty field is treated as valid; the caller only calls
     * it for non-empty text.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return true;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
}
