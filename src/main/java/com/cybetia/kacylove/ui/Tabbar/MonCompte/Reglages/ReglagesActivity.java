/*
 * Builds the settings menu: each row in the layout gets a click listener that opens another
 * screen, a web page, the system share sheet or an email composer. Logging out signs the user out
 * and removes the registration kept in AppSingleton. After a two-second spinner it returns to
 * LunchActivity. actionCompte opens DesactiverActivity.
 */
package com.cybetia.kacylove.ui.Tabbar.MonCompte.Reglages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseLogin;
import com.cybetia.kacylove.ui.GeneralUI.GeneralActiviity1;
import com.cybetia.kacylove.ui.GeneralUI.MatchActivity;
import com.cybetia.kacylove.ui.LunchActivity;
import com.kaopiz.kprogresshud.KProgressHUD;

public class ReglagesActivity extends GeneralActiviity1 {
    /**
     * Shared singleton; only its registration is used here, during logout.
     */
    AppSingleton appSingleton;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reglages);
        appSingleton = AppSingleton.getInstance(this);
        TextView tvDeconnexion = findViewById(R.id.tvDeconnexion);
        tvDeconnexion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-out happens immediately; the spinner and delay that follow only postpone
                // the move to the launch screen.
                MyFirebaseLogin.logOut(getApplicationContext());

                final KProgressHUD hud = KProgressHUD.create(ReglagesActivity.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();

                // The registration is removed only when one is stored, and the field is not
                // cleared afterwards.
                if (appSingleton.registration != null){
                    appSingleton.registration.remove();
                }

                // The Handler is bound to the looper of the thread running this click, the main
                // thread. After 2000 ms the spinner is dismissed and LunchActivity is started
                // there; CLEAR_TOP closes activities above an existing LunchActivity in the task.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        hud.dismiss();
                        Intent i = new Intent(ReglagesActivity.this, LunchActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                }, 2000);
            }
        });

        RelativeLayout btnMatch = findViewById(R.id.rlMatch);
        btnMatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReglagesActivity.this, MatchActivity.class);
                // MatchActivity receives the current user id as an extra under DATABASE_USER_ID;
                // the value can be null when no user is signed in, as DesactiverActivity's checks
                // show.
                intent.putExtra(FirebaseConstants.DATABASE_USER_ID, MyFirebaseLogin.getUserId());
                startActivity(intent);
            }
        });

        RelativeLayout btnFAQ = findViewById(R.id.rlFaq);
        btnFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReglagesActivity.this, AideFaqActivity.class);
                startActivity(intent);
            }
        });

        RelativeLayout btnCGU = findViewById(R.id.rlCGU);
        btnCGU.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with an https URI lets the system open the terms page in a browser
                // app.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/cgu.html"));
                startActivity(browserIntent);

            }
        });

        RelativeLayout btnPolitique = findViewById(R.id.rlPolitique);
        btnPolitique.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern for the privacy policy page.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/politique-confidentialite.html"));
                startActivity(browserIntent);
            }
        });

        RelativeLayout btnShared = findViewById(R.id.rlShare);
        btnShared.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    // Shares a fixed promotional text plus a link as plain text through the system
                    // chooser; any exception while starting it is caught and ignored, so the tap
                    // then does nothing.
                    Intent i=new Intent(android.content.Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, "My application name");
                    i.putExtra(Intent.EXTRA_TEXT, "\nRomantic Agency - Romantic Agency est une application de rencontre pour lequel l'exigence de nos abonnés est un gage de confiance. Beaucoup d'entre eux ont déjà trouvé le chemin de l'amour. Testez vous aussi gratuitement l'application pour peut être trouver l'amour.\n\n"  +  "https://app-site.example/app" + "\n\n");
                    startActivity(Intent.createChooser(i, "choose one"));

                }
                catch(Exception e)
                {
                }


            }
        });


        RelativeLayout btnContact = findViewById(R.id.rlContact);
        btnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle
                    // mailto, prefilled with the recipient and a subject; failures are swallowed
                    // as with the share button.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto","contact@app-site.example", null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Android contact");
                    startActivity(Intent.createChooser(emailIntent, "Envoie email..."));
                }catch (Exception e){

                }


            }
        });

        RelativeLayout btnConseils = findViewById(R.id.rlConseils);
        btnConseils.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the advice screen with no extras.
                Intent intent = new Intent(ReglagesActivity.this, ConseilsKacyLoveActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Opens the account deactivation and deletion screen; the View parameter is not read.
     */
    public void actionCompte(View view) {
        startActivity(new Intent(this, DesactiverActivity.class));
    }
}
