/*
 * Lets the user send a verification photo, and the back button does nothing while this screen is
 * open. A photo comes from the camera, written into a file created in app storage, or from the
 * gallery picker. Each path checks its runtime permission first, and once the permission is
 * granted onRequestPermissionsResult runs that path again. onActivityResult decodes the image into
 * the bitmap field and then calls uploadPhotoProfil. That method stores the image in Firebase
 * Storage, then writes its reference and status flags into the user's Firestore document, and
 * finishes the activity only when both steps succeed.
 */
package com.cybetia.kacylove.ui.GeneralUI;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseLogin;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseStorage;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ForcePhotoVerficationActivity extends AppCompatActivity {

    AppSingleton appSingleton;
    /**
     * Absolute path of the file handed to the camera. createImageFile sets it before the capture
     * starts, and getPicTakePicture reads it when the result arrives, so both must refer to the
     * same capture.
     */
    String mCurrentPhotoPath;
    /**
     * Image waiting for upload; onActivityResult fills it just before calling uploadPhotoProfil,
     * which reads it.
     */
    protected Bitmap bitmap;

    /**
     * These request codes tell apart the two activity results and the two permission results, so
     * each must stay distinct within its callback.
     */
    static final int REQUEST_IMAGE_CAPTURE = 4;
    static final int REQUEST_TAKE_PHOTO_PERMISSION = 59;
    static final int REQUEST_EXISTING_IMAGE = 5;
    static final int REQUEST_STORAGE_PERMISSION = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_photo_verfication);
        appSingleton = AppSingleton.getInstance(this);
    }

    /**
     * Takes a View so a layout onClick attribute can call it; it starts the camera path.
     */
    public void actionPhoto(View view) {
        dispatchTakePictureIntent();
    }

    protected void uploadPhotoProfil() {
        // The storage path is images/users/<user id>/<unique id>.jpg, so each upload creates a new
        // object under the user's folder. The same string is saved in the profile afterwards so
        // the photo can be found.
        String uniqueID = MyFunctions.getUniqueId();
        String ref = "images/users/" + MyFirebaseLogin.getUserId() + "/" + uniqueID + ".jpg";
        // Non-cancellable spinner that blocks the screen during both the upload and the profile
        // write; every exit path of the two callbacks dismisses it.
        final KProgressHUD progressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        MyFirebaseStorage.uploadImage(bitmap, ref, new MyFirebaseStorage.MyCallback() {
            @Override
            public void callBack(String error) {
                // On upload failure, stop here so the profile is never pointed at an object that
                // was not stored.
                if (error != null) {
                    progressHUD.dismiss();
                    MyFunctions.myAlertMessage(ForcePhotoVerficationActivity.this, error, "Erreur");
                    return;
                }

                // One server timestamp value fills both the image time and the general timestamp,
                // so both fields receive the write time Firestore assigns.
                FieldValue timeStamp = FieldValue.serverTimestamp();
                Map<String, Object> map = new HashMap<>();
                map.put(FirebaseConstants.DATABASE_TIMESTAMP_IMAGE, timeStamp);
                map.put(FirebaseConstants.DATABASE_USER_IMAGE_VERIFICATION_REF, ref);
                // The new photo starts as not validated and the user as not hidden by an admin,
                // overwriting whatever those flags held before.
                map.put(FirebaseConstants.DATABASE_IMAGE_VALIDATE, false);
                map.put(FirebaseConstants.DATABASE_USER_ADMIN_HIDDEN, false);
                map.put(FirebaseConstants.DATABASE_TIMESTAMP, timeStamp);
                MyFirestore.updateUserData(ForcePhotoVerficationActivity.this, map, new MyFirestore.MyCallbackEdit() {
                    @Override
                    public void callBack(String error) {
                        progressHUD.dismiss();
                        if (error != null) {
                            MyFunctions.myAlertMessage(ForcePhotoVerficationActivity.this, error, "Erreur");
                        } else {
                            Toast.makeText(ForcePhotoVerficationActivity.this, "Votre photo de vérification a bien été envoyé, elle sera traitée dans les plus brefs délais", Toast.LENGTH_LONG).show();
                            // Finishing here is the only way off this screen, because
                            // onBackPressed does nothing.
                            ForcePhotoVerficationActivity.this.finish();
                        }
                    }
                });
            }
        });
    }

    private void dispatchTakePictureIntent() {
        // Without camera permission nothing is launched. If the system says a rationale should be
        // shown, only a toast appears; otherwise the permission is requested, and
        // onRequestPermissionsResult calls this method again once it is granted.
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
        // Ensure that there's a camera activity to handle the intent
        File photoFile = null;
        // resolveActivity returns null when no app can take pictures; photoFile then stays null
        // and nothing starts.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            try {
                // This call also sets mCurrentPhotoPath. A null return, meaning the storage folder
                // could not be made, likewise stops the launch.
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }
        // Continue only if the File was successfully created
        if (photoFile != null) {
            // The authority string must match a FileProvider declared for the app, otherwise
            // getUriForFile throws. The camera app writes the full-size photo to this content URI
            // instead of returning it in the result intent.
            Uri photoURI = FileProvider.getUriForFile(this,
                    "com.cybetia.kacylove.fileprovider",
                    photoFile);
            if (photoURI != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private void dispatchExistingPictureIntent() {
        // Same permission pattern as the camera path, with its own request code so the callback
        // runs this method again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {


            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "Veuillez autoriser l'accès à votre bibliothèque photos dans les réglages du téléphone", Toast.LENGTH_LONG).show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            }
            return;
        }

        // The picked image comes back as a content URI in the data of the result intent.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, REQUEST_EXISTING_IMAGE);
    }

    /**
     * Reads the captured file at mCurrentPhotoPath, picks a sample size that keeps the shorter
     * side at least about targetHeight, and rotates by the EXIF orientation.
     */
    private Bitmap getPicTakePicture(int targetHeight) {
        int rotate = 0;
        // Defaults to 0, so a missing tag or unreadable EXIF data leaves the image unrotated. Tag
        // values other than the three rotations below, such as mirrored ones, also give 0.
        String orientation = "0";
        try {
            ExifInterface exif = new ExifInterface(mCurrentPhotoPath);
            String attribute = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (attribute != null) {
                orientation = attribute;
            }
        } catch (IOException e) {
        }
        switch (Integer.parseInt(orientation)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;

        }

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first pass only reads width and height, without allocating pixels.
        bmOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        int targetW = targetHeight;
        int targetH = targetHeight;
        // The shorter side is set to targetHeight and the longer one is scaled by the aspect
        // ratio. Example with 500: a 4000x3000 photo gives targetW 500*4000/3000 = 666 and targetH
        // 500, so scaleFactor = min(4000/666, 3000/500) = min(6, 6) = 6.
        if (photoW > photoH) {
            targetW = targetHeight * photoW / photoH;
        } else {
            targetH = targetHeight * photoH / photoW;
        }


// Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        // Decode the image file into a downsampled Bitmap
        bmOptions.inJustDecodeBounds = false;
        // A factor of 0 (photo smaller than the target) or 1 decodes the image at full size.
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;


        // The second pass decodes the pixels at the chosen sample size, and MyFunctions.rotate
        // then receives the EXIF angle.
        return MyFunctions.rotate(BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions), rotate);
    }

    /**
     * Creates an empty .jpg in the app's external pictures folder for the camera to fill, and
     * returns null if that folder is missing and cannot be created. The timestamp only forms the
     * prefix; createTempFile adds a random part, so two calls within one second still get
     * different files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists()) {
            if (!storageDir.mkdirs()) {
                return null;
            }
        }

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path to decode the captured photo later
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the two permission requests made here are handled; any other code is left to the
        // superclass.
        if (!(requestCode == REQUEST_STORAGE_PERMISSION || requestCode == REQUEST_TAKE_PHOTO_PERMISSION)) {
            return;
        }

        boolean permission = true;
        // Any denied entry cancels the retry. An empty array leaves permission true, and the
        // dispatch method checks the permission again before launching anything.
        for (int granted : grantResults) {
            if (granted != PackageManager.PERMISSION_GRANTED) {
                permission = false;
                break;
            }
        }
        if (permission) {
            // On grant, run again the dispatch method that asked, which now passes its permission
            // check.
            if (requestCode == REQUEST_STORAGE_PERMISSION) {
                dispatchExistingPictureIntent();
            } else {
                dispatchTakePictureIntent();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            // A cancelled capture decodes and uploads nothing.
            if (resultCode != RESULT_OK) {
                return;
            }
            // Camera photos are scaled toward a 500 px shorter side, while gallery images get 700
            // below.
            bitmap = getPicTakePicture(500);
            uploadPhotoProfil();


        } else if (requestCode == REQUEST_EXISTING_IMAGE) {
            // This is checked before resultCode, so a cancelled pick that returns no data also
            // returns here.
            if (data == null || data.getData() == null) {
                return;
            }
            if (resultCode == RESULT_OK) {
                Uri selectedImage = data.getData();
                InputStream imageStream = null;
                try {
                    // -1 marks an orientation the media store did not supply; it is passed
                    // unchanged to getBitmabCompressed.
                    int orientation = -1;
                    String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
                    // Reads the ORIENTATION column from the media store row of the picked image,
                    // when the cursor has a first row.
                    Cursor cur = managedQuery(selectedImage, orientationColumn, null, null, null);
                    if (cur != null && cur.moveToFirst()) {
                        orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
                    }
                    imageStream = getContentResolver().openInputStream(selectedImage);
                    Bitmap yourSelectedImage = BitmapFactory.decodeStream(imageStream, null, null);

                    // The image is decoded and compressed before the upload starts, so the bitmap
                    // field holds the final image when uploadPhotoProfil reads it.
                    bitmap = MyFunctions.getBitmabCompressed(yourSelectedImage, orientation, 700);
                    uploadPhotoProfil();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * With this empty override the back button does nothing, so the screen stays until a
     * successful upload finishes it.
     */
    @Override
    public void onBackPressed() {

    }
}
