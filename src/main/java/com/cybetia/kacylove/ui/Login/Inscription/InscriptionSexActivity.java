/*
 * Records the user's sex and which sexes they want to see, then creates the account. Each tap
 * writes its choice into mapUser right away and updates the matching background, so the screen and
 * the map stay in step. On next, the code requires a sex and at least one search preference, adds
 * account defaults and timestamps, and calls MyFirestore.createUser. On success it starts
 * createFirstVisite, waits for AppSingleton.loadProfilsFirst and opens MainActivity; on error it
 * shows the message and stays on this screen.
 */
package com.cybetia.kacylove.ui.Login.Inscription;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.firestore.FieldValue;
import com.cybetia.kacylove.MainActivity;
import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.Date;
import java.util.HashMap;

public class InscriptionSexActivity extends AppCompatActivity {

    /**
     * Sign-up data received from the previous screen under the "mapUser" extra and completed here
     * before the account is created.
     */
    HashMap<String, Object> mapUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inscription_sex);

        mapUser = (HashMap<String, Object>) getIntent().getSerializableExtra("mapUser");

        RelativeLayout rlHomme = findViewById(R.id.rlHomme);
        RelativeLayout rLFemme = findViewById(R.id.rLFemme);
        RelativeLayout rlSearchHomme = findViewById(R.id.rlSearchHomme);
        RelativeLayout rlSearchFemme = findViewById(R.id.rlSearchFemme);

        // The two sex options are exclusive: each tap highlights its own box, resets the other one
        // and overwrites the single SEX key.
        rlHomme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // border red
                rlHomme.setBackgroundResource(R.drawable.corner_white_30_border_red);
                rLFemme.setBackgroundResource(R.drawable.corner_gradient_30_white_transparent);
                mapUser.put(FirebaseConstants.DATABASE_USER_SEX, FirebaseConstants.DATABASE_USER_SEX_MAL);
            }
        });
        rLFemme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // border red
                rLFemme.setBackgroundResource(R.drawable.corner_white_30_border_red);
                rlHomme.setBackgroundResource(R.drawable.corner_gradient_30_white_transparent);
                mapUser.put(FirebaseConstants.DATABASE_USER_SEX, FirebaseConstants.DATABASE_USER_SEX_FEMAL);
            }
        });
        rlSearchHomme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing key counts as false, so the first tap selects the box. Each further
                // tap flips the stored Boolean, and the background follows the new value.
                boolean isSelected = mapUser.get(FirebaseConstants.DATABASE_USER_SEARCH_MAL) != null ? (boolean) mapUser.get(FirebaseConstants.DATABASE_USER_SEARCH_MAL) : false;
                isSelected = !isSelected;
                if (isSelected) {
                    // border red
                    rlSearchHomme.setBackgroundResource(R.drawable.corner_white_30_border_red);
                } else {
                    rlSearchHomme.setBackgroundResource(R.drawable.corner_gradient_30_white_transparent);
                }
                mapUser.put(FirebaseConstants.DATABASE_USER_SEARCH_MAL, isSelected);
            }
        });
        // Same toggle as the male search box, but on the SEARCH_FEMAL key, independent of the
        // other preference, so both can be selected.
        rlSearchFemme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isSelected = mapUser.get(FirebaseConstants.DATABASE_USER_SEARCH_FEMAL) != null ? (boolean) mapUser.get(FirebaseConstants.DATABASE_USER_SEARCH_FEMAL) : false;
                isSelected = !isSelected;
                if (isSelected) {
                    // border red
                    rlSearchFemme.setBackgroundResource(R.drawable.corner_white_30_border_red);
                } else {
                    rlSearchFemme.setBackgroundResource(R.drawable.corner_gradient_30_white_transparent);
                }
                mapUser.put(FirebaseConstants.DATABASE_USER_SEARCH_FEMAL, isSelected);
            }
        });


        TextView tvPrecedent = findViewById(R.id.tvPrecedent);
        tvPrecedent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageButton imageButtonNext = findViewById(R.id.imageButtonNext);
        imageButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SEX is only set by tapping one of the two sex boxes, so this catches the case
                // where neither was tapped.
                if (mapUser.get(FirebaseConstants.DATABASE_USER_SEX) == null) {
                    MyFunctions.myAlertMessage(InscriptionSexActivity.this, "Indiquez nous votre sex pour continuer", "Information manquante");
                } else {
                    boolean isMaleSelected = mapUser.get(FirebaseConstants.DATABASE_USER_SEARCH_MAL) != null ? (boolean) mapUser.get(FirebaseConstants.DATABASE_USER_SEARCH_MAL) : false;
                    boolean isFemaleSelected = mapUser.get(FirebaseConstants.DATABASE_USER_SEARCH_FEMAL) != null ? (boolean) mapUser.get(FirebaseConstants.DATABASE_USER_SEARCH_FEMAL) : false;
                    // At least one search preference must be true; a key that was toggled on and
                    // then off again counts as unselected.
                    if (!isMaleSelected && !isFemaleSelected) {
                        MyFunctions.myAlertMessage(InscriptionSexActivity.this, "Indiquez nous vos préférences pour continuer", "Informations manquantes");
                        return;
                    }
                    // Milliseconds divided by 1000 gives whole seconds, for example
                    // 1,700,000,000,123 ms becomes 1,700,000,000.
                    long createTime = new Date().getTime() / 1000;
                    // FieldValue.serverTimestamp() is a Firestore sentinel that the server
                    // replaces with its own time when the document is written.
                    mapUser.put(FirebaseConstants.DATABASE_TIMESTAMP_IMAGE, FieldValue.serverTimestamp());
                    mapUser.put(FirebaseConstants.DATABASE_TIMESTAMP, FieldValue.serverTimestamp());
                    mapUser.put(FirebaseConstants.DATABASE_USER_CREATE_TIME, createTime);
                    // Account defaults are added only after validation passes, so a rejected
                    // attempt leaves mapUser without them. A retry after a failed create simply
                    // overwrites them.
                    mapUser.put(FirebaseConstants.DATABASE_USER_BASE, true);
                    mapUser.put(FirebaseConstants.DATABASE_USER_ACTIF, true);
                    mapUser.put(FirebaseConstants.DATABASE_USER_NOTIFICATION, true);
                    mapUser.put(FirebaseConstants.DATABASE_USER_FORBIDDEN, false);
                    mapUser.put(FirebaseConstants.DATABASE_USER_DEVICE, FirebaseConstants.DATABASE_ANDROID);
                    mapUser.put(FirebaseConstants.DATABASE_USER_NB_CLICK_LOVE, AppSingleton.NB_FREE_CLICKS_FIRST);

                    // Unlike the name screen, this HUD is not set non-cancellable.
                    KProgressHUD hud = KProgressHUD.create(InscriptionSexActivity.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setAnimationSpeed(2)
                            .setDimAmount(0.5f)
                            .show();
                    MyFirestore.createUser(InscriptionSexActivity.this, mapUser, new MyFirestore.MyCallbackEdit() {
                        @Override
                        public void callBack(String error) {
                            // On failure the HUD is dismissed and the user stays here and can
                            // press next again with the same mapUser.
                            if (error != null) {
                                MyFunctions.myAlertMessage(InscriptionSexActivity.this, error, "Erreur");
                                try {
                                    hud.dismiss();
                                } catch (Exception e) {
                                }
                            } else {
                                //Création du document first visite

                                MyFirestore.createFirstVisite(mapUser, new MyFirestore.MyCallbackEdit() {
                                    @Override
                                    public void callBack(String error) {
                                    }
                                });

                                // createFirstVisite was started without waiting for its result;
                                // only loadProfilsFirst decides when navigation happens, and its
                                // error is not checked.
                                AppSingleton myApp = AppSingleton.getInstance(InscriptionSexActivity.this);
                                myApp.loadProfilsFirst(InscriptionSexActivity.this, new MyFirestore.MyCallbackEdit() {
                                    @Override
                                    public void callBack(String error) {
                                        try {
                                            // The dismiss is wrapped so that any exception from it
                                            // does not stop the move to MainActivity.
                                            hud.dismiss();
                                        } catch (Exception e) {
                                        }
                                        Intent intent = new Intent(InscriptionSexActivity.this, MainActivity.class);
                                        // FLAG_ACTIVITY_CLEAR_TOP removes the activities above
                                        // MainActivity if an instance already exists in the task.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                });

                            }
                        }
                    });

                }
            }
        });
    }
}
