package com.cybetia.kacylove.ui.GeneralUI;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.firestore.FieldValue;
import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseLogin;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseStorage;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Opened by MainActivity when an admin hid the profile (admin_hiden). The user cannot leave until
 * a new profile photo is taken and uploaded; the upload clears admin_hiden. Twin of
 * ForcePhotoVerficationActivity.
 */
public class ForcePhotoProfilActivity extends AppCompatActivity {

    String mCurrentPhotoPath;
    private Bitmap bitmap;

    static final int REQUEST_IMAGE_CAPTURE = 4;
    static final int REQUEST_TAKE_PHOTO_PERMISSION = 59;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_photo_profil);
    }

    public void actionPhoto(View view) {
        dispatchTakePictureIntent();
    }

    /**
     * Uploads the photo and its mini to the sign-up paths, then puts the new photo up for review
     * and shows the profile again. The HUD is dismissed on every outcome.
     */
    private void uploadPhotoProfil() {
        String refImageProfil = "images/users/" + MyFirebaseLogin.getUserId() + "/" + MyFirebaseLogin.getUserId() + ".jpg";
        String refMiniProfil = "images/users/" + MyFirebaseLogin.getUserId() + "/mini_" + MyFirebaseLogin.getUserId() + ".jpg";
        final KProgressHUD progressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        MyFirebaseStorage.uploadImage(bitmap, refImageProfil, new MyFirebaseStorage.MyCallback() {
            @Override
            public void callBack(String error) {
                if (error != null) {
                    progressHUD.dismiss();
                    MyFunctions.myAlertMessage(ForcePhotoProfilActivity.this, error, "Erreur");
                    return;
                }

                MyFirebaseStorage.uploadImage(MyFunctions.getResizedBitmap(bitmap, 300), refMiniProfil, new MyFirebaseStorage.MyCallback() {
                    @Override
                    public void callBack(String error) {
                        if (error != null) {
                            progressHUD.dismiss();
                            MyFunctions.myAlertMessage(ForcePhotoProfilActivity.this, error, "Erreur");
                            return;
                        }

                        FieldValue timeStamp = FieldValue.serverTimestamp();
                        Map<String, Object> map = new HashMap<>();
                        map.put(FirebaseConstants.DATABASE_TIMESTAMP_IMAGE, timeStamp);
                        map.put(FirebaseConstants.DATABASE_USER_IMAGE_REF, refImageProfil);
                        map.put(FirebaseConstants.DATABASE_USER_IMAGE_REF_MINI, refMiniProfil);
                        // The new photo awaits review and the profile is no longer hidden.
                        map.put(FirebaseConstants.DATABASE_IMAGE_VALIDATE, false);
                        map.put(FirebaseConstants.DATABASE_USER_ADMIN_HIDDEN, false);
                        map.put(FirebaseConstants.DATABASE_TIMESTAMP, timeStamp);
                        MyFirestore.updateUserData(ForcePhotoProfilActivity.this, map, new MyFirestore.MyCallbackEdit() {
                            @Override
                            public void callBack(String error) {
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

    /**
     * Without camera permission this either shows a hint or requests it and returns. A grant
     * re-enters here from onRequestPermissionsResult.
     */
    private void dispatchTakePictureIntent() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                Toast.makeText(this, "Veuillez autoriser l'accès à l'appareil photo dans les réglages du téléphone", Toast.LENGTH_LONG).show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_TAKE_PHOTO_PERMISSION);
            }
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(Intent.EXTRA_TITLE, "TAKE_PICTURE");
        File photoFile = null;
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (photoFile != null) {
            Uri photoURI = FileProvider.getUriForFile(this,
                    "com.cybetia.kacylove.fileprovider",
                    photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Decodes the captured file at mCurrentPhotoPath, downsampled so its shorter side is about
     * targetHeight, then rotated per EXIF.
     */
    private Bitmap getPicTakePicture(int targetHeight) {
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(mCurrentPhotoPath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotate = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotate = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotate = 270;
        } catch (IOException e) {
        }

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        int targetW = targetHeight;
        int targetH = targetHeight;
        if (photoW > photoH) {
            targetW = targetHeight * photoW / photoH;
        } else {
            targetH = targetHeight * photoH / photoW;
        }

        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = Math.min(photoW / targetW, photoH / targetH);

        return MyFunctions.rotate(BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions), rotate);
    }

    /**
     * Creates a uniquely named JPEG in the app's external Pictures directory and records its path
     * for getPicTakePicture. Returns null if that directory cannot be created.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists()) {
            if (!storageDir.mkdirs()) {
                return null;
            }
        }

        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_TAKE_PHOTO_PERMISSION) {
            return;
        }

        for (int granted : grantResults) {
            if (granted != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        dispatchTakePictureIntent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // Same size as the sign-up photo (InscriptionImageActivity).
            bitmap = getPicTakePicture(700);
            uploadPhotoProfil();
        }
    }

    /**
     * Left empty so back cannot dismiss the screen while the profile is hidden.
     */
    @Override
    public void onBackPressed() {

    }
}
