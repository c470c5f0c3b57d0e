/*
 * Replaces the parent screen's upload step so that the new photo becomes the profile photo.
 * uploadPhotoProfil sends the full bitmap inherited from ForcePhotoVerficationActivity, then a
 * smaller copy, then writes the user document. Each step starts only inside the previous step's
 * success callback, and one blocking HUD covers the whole chain. On success the photo is marked
 * for review, the hidden flag is cleared and the screen closes.
 */
package com.cybetia.kacylove.ui.GeneralUI;

import android.os.Bundle;
import android.widget.Toast;

import com.google.firebase.firestore.FieldValue;
import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseLogin;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseStorage;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.HashMap;
import java.util.Map;

/**
 * Opened by MainActivity when an admin hid the profile (admin_hiden). As in its twin
 * ForcePhotoVerficationActivity, the user cannot leave until a new photo is taken and uploaded;
 * here it becomes the profile photo, put up for review, and the profile is no longer hidden.
 */
public class ForcePhotoProfilActivity extends ForcePhotoVerficationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView runs after super.onCreate, so this layout is the one shown even if the
        // parent set a layout of its own.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_photo_profil);
    }

    /**
     * Uploads the photo and its mini to the sign-up paths, then updates the profile. The HUD is
     * dismissed on every outcome.
     */
    @Override
    protected void uploadPhotoProfil() {
        // Both paths are built from the current uid, e.g. images/users/<uid>/<uid>.jpg and
        // images/users/<uid>/mini_<uid>.jpg.
        String refImageProfil = "images/users/" + MyFirebaseLogin.getUserId() + "/" + MyFirebaseLogin.getUserId() + ".jpg";
        String refMiniProfil = "images/users/" + MyFirebaseLogin.getUserId() + "/mini_" + MyFirebaseLogin.getUserId() + ".jpg";
        // Not cancellable, so the user cannot dismiss it while the uploads run; every branch below
        // dismisses it before it shows an alert or finishes the screen.
        final KProgressHUD progressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        MyFirebaseStorage.uploadImage(bitmap, refImageProfil, new MyFirebaseStorage.MyCallback() {
            @Override
            public void callBack(String error) {
                // A failed full-size upload stops the chain here, before the mini is uploaded or
                // the user document is changed.
                if (error != null) {
                    progressHUD.dismiss();
                    MyFunctions.myAlertMessage(ForcePhotoProfilActivity.this, error, "Erreur");
                    return;
                }

                // getResizedBitmap scales the copy so its longest side is 300 px while keeping the
                // ratio, e.g. a 1200x1600 photo gives 225x300.
                MyFirebaseStorage.uploadImage(MyFunctions.getResizedBitmap(bitmap, 300), refMiniProfil, new MyFirebaseStorage.MyCallback() {
                    @Override
                    public void callBack(String error) {
                        if (error != null) {
                            progressHUD.dismiss();
                            MyFunctions.myAlertMessage(ForcePhotoProfilActivity.this, error, "Erreur");
                            return;
                        }

                        // One server timestamp value fills both the image time and the profile
                        // time, so both come from the server and not from the device clock.
                        FieldValue timeStamp = FieldValue.serverTimestamp();
                        Map<String, Object> map = new HashMap<>();
                        map.put(FirebaseConstants.DATABASE_TIMESTAMP_IMAGE, timeStamp);
                        map.put(FirebaseConstants.DATABASE_USER_IMAGE_REF, refImageProfil);
                        map.put(FirebaseConstants.DATABASE_USER_IMAGE_REF_MINI, refMiniProfil);
                        // The new photo goes back to unvalidated for review, and the hidden flag
                        // is cleared in the same single update.
                        map.put(FirebaseConstants.DATABASE_IMAGE_VALIDATE, false);
                        map.put(FirebaseConstants.DATABASE_USER_ADMIN_HIDDEN, false);
                        map.put(FirebaseConstants.DATABASE_TIMESTAMP, timeStamp);
                        MyFirestore.updateUserData(ForcePhotoProfilActivity.this, map, new MyFirestore.MyCallbackEdit() {
                            @Override
                            public void callBack(String error) {
                                // Dismissed before the branch so both outcomes release the HUD;
                                // only success closes the screen, while an error leaves it open.
                                progressHUD.dismiss();
                                if (error != null) {
                                    MyFunctions.myAlertMessage(ForcePhotoProfilActivity.this, error, "Erreur");
                                } else {
                                    Toast.makeText(ForcePhotoProfilActivity.this, "Votre photo a bien été envoyé, elle sera traitée dans les plus brefs délais", Toast.LENGTH_LONG).show();
                                    ForcePhotoProfilActivity.this.finish();
                                }
                            }
                        });
                    }
                });
            }
        });
    }
}
