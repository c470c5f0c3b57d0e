/*
 * Lets the user send a free-text report about another user. onCreate reads the target id from the
 * launching intent once. Each press of the send button shows a blocking HUD and passes the id and
 * the current text to MyFirestore.signalerUser, and the screen closes only when that call reports
 * no error.
 */
package com.cybetia.kacylove.ui.GeneralUI.Profil;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.kaopiz.kprogresshud.KProgressHUD;

/**
 * Reports the user given in the "user_id" extra (ProfilActivity.actionSignaler). The text the user
 * writes is sent with MyFirestore.signalerUser.
 */
public class SignalerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signaler);

        // Read under the DATABASE_USER_ID key and kept final so the click listener can use it;
        // getStringExtra returns null if the extra is absent.
        final String userId = getIntent().getStringExtra(FirebaseConstants.DATABASE_USER_ID);
        final EditText editTextSignalement = findViewById(R.id.editTextSignalement);

        Button buttonEnvoyer = findViewById(R.id.buttonEnvoyer);
        buttonEnvoyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final KProgressHUD hud = KProgressHUD.create(SignalerActivity.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();

                // The text is read at click time, so each press sends whatever is typed at that
                // moment.
                MyFirestore.signalerUser(userId, editTextSignalement.getText().toString(), new MyFirestore.MyCallbackEdit() {
                    @Override
                    public void callBack(String error) {
                        hud.dismiss();
                        // On error the screen stays open with the typed text still in place, so
                        // the report can be sent again.
                        if (error != null) {
                            MyFunctions.myAlertMessage(SignalerActivity.this, error, "Erreur");
                        } else {
                            Toast.makeText(SignalerActivity.this, "Votre signalement a bien été envoyé, il sera traité dans les plus brefs délais", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                });
            }
        });
    }
}
