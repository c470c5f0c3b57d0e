/*
 * Registration step for a verification photo, which can only be taken with the camera. The photo
 * is decoded to about 500 px on its shorter side and previewed as a circle. On Next it is uploaded
 * under a unique storage name chosen when the activity is created. After a successful upload, the
 * storage path and flags go into the user map, which is forwarded to the location step. Camera
 * permission answers are routed back into dispatchTakePictureIntent, and the photo file path
 * survives recreation through the saved instance state.
 */
package com.cybetia.kacylove.ui.Login.Inscription;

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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Divers.Rounded;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseLogin;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseStorage;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class InscriptionImageVerificationActivity extends AppCompatActivity {

    /**
     * Registration data carried between screens; displayNextScreen adds the verification entries.
     */
    HashMap<String, Object> mapUser;
    ImageView imageView;
    /**
     * Path of the file the camera app writes into. It is set in dispatchTakePictureIntent just
     * before launch and restored in onCreate after recreation.
     */
    String mCurrentPhotoPath;
    /**
     * Photo captured on this screen; Next refuses to continue until it is set.
     */
    private Bitmap bitmap;
    private Bitmap exBitmap;

    static final int REQUEST_TAKE_PHOTO_PERMISSION = 59;
    /**
     * These request codes must match those used in onRequestPermissionsResult and
     * onActivityResult.
     */
    static final int REQUEST_IMAGE_CAPTURE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inscription_image_verification);
        if (savedInstanceState != null) mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");

        // Get the map user
        mapUser = (HashMap<String, Object>) getIntent().getSerializableExtra("mapUser");

        // Ref
        String uniqueName = MyFunctions.getUniqueId();
        // The storage name is generated once per onCreate, so a retry after a failed upload reuses
        // the same path, while a recreated activity gets a new one.
        String refImageVerification = "images/users/" + MyFirebaseLogin.getUserId() + "/" + uniqueName +".jpg";
        MyFirebaseLogin.getUserId();

        imageView = findViewById(R.id.imageView);

        // Set Camera button
        final Button buttonCamera = findViewById(R.id.buttonCamera);
        buttonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Display Intent
                dispatchTakePictureIntent();
            }
        });

        // Set Return Button
        final TextView tvPrecedent = findViewById(R.id.tvPrecedent);
        tvPrecedent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Set Next Button
        final ImageButton imageButtonNext = findViewById(R.id.imageButtonNext);
        imageButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The alert states that this photo will not be shown on the profile.
                if (bitmap == null) {
                    MyFunctions.myAlertMessage(InscriptionImageVerificationActivity.this, "Veuillez prendre une photo de vérification! Cette photo ne sera pas affiché sur ton profil.", null);
                    return;
                }

                // Display progress
                final KProgressHUD hud = KProgressHUD.create(InscriptionImageVerificationActivity.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();

                // A single upload; the HUD is dismissed before the outcome is checked, and a null
                // message means success.
                MyFirebaseStorage.uploadImage(bitmap, refImageVerification, new MyFirebaseStorage.MyCallback() {
                    @Override
                    public void callBack(String s) {
                        hud.dismiss();
                        if (s != null) {
                            MyFunctions.myAlertMessage(InscriptionImageVerificationActivity.this, s, "Erreur");
                            return;
                        }

                        displayNextScreen(refImageVerification);
                    }
                });
            }
        });
    };

    /**
     * Stores the verification image path and sets the validate and admin-hidden flags to false
     * before opening the location step.
     */
    private void displayNextScreen(String ref) {
        mapUser.put(FirebaseConstants.DATABASE_USER_IMAGE_VERIFICATION_REF, ref);
        mapUser.put(FirebaseConstants.DATABASE_IMAGE_VALIDATE, false);
        mapUser.put(FirebaseConstants.DATABASE_USER_ADMIN_HIDDEN, false);

        Intent myIntent = new Intent(InscriptionImageVerificationActivity.this, InscriptionLocationActivity.class);
        myIntent.putExtra("mapUser", mapUser);
        startActivity(myIntent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataReceived) {
        super.onActivityResult(requestCode, resultCode, dataReceived);

        // Camera
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            // The captured photo is decoded with a shorter-side target of 500, smaller than the
            // 700 used for the profile image.
            if (resultCode == RESULT_OK) {

                // On recupere l'image
                bitmap = getPicTakePicture(500);

                int width = MyFunctions.convertDpToPixel(200, getApplicationContext());
                Bitmap reducedbitmap = MyFunctions.scaleCenterCrop(bitmap, width, width);
                Rounded rounded = new Rounded(width / 2, Rounded.Corners.ALL);
                imageView.setImageBitmap(rounded.transform(reducedbitmap));
            }
        }
    }

    /**
     * Same permission gate as the profile photo. A rationale case shows a toast and stops;
     * otherwise the permission is requested and the result handler calls back in.
     */
    private void dispatchTakePictureIntent() {

        // Check permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
                Toast.makeText(this, "Veuillez autoriser l'accès à l'appareil photo dans les réglages du téléphone", Toast.LENGTH_LONG).show();
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.CAMERA}, REQUEST_TAKE_PHOTO_PERMISSION);
                return;
            }
        }

        // Camera Intent
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(Intent.EXTRA_TITLE, "TAKE_PICTURE");

        // Ensure that there's a camera activity to handle the intent
        File photoFile = null;
        // If no camera activity resolves, nothing is launched and no message is shown.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
                MyFunctions.myAlertMessage(InscriptionImageVerificationActivity.this, "Impossible de créer la photo", "Erreur");
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The path is recorded before launch so the result handler and onSaveInstanceState
                // have the file to work with.
                mCurrentPhotoPath = photoFile.getAbsolutePath();
                if (mCurrentPhotoPath != null) {
                    // The authority string must match the FileProvider declared for the app, or
                    // getUriForFile fails.
                    Uri photoURI = FileProvider.getUriForFile(this,
                            "com.cybetia.kacylove.fileprovider",
                            photoFile);

                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_TAKE_PHOTO_PERMISSION) {
            // If request is cancelled, the result arrays are empty.
            boolean granded = true;
            // Every entry must be PERMISSION_GRANTED. An empty array counts as granted here, and
            // the dispatch method then re-checks the permission.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    continue;
                }
                granded = false;
                break;
            }

            if (granded) {
                // Launch intent
                dispatchTakePictureIntent();
            }
            return;
        }
    }

    /**
     * Same decode as the profile screen with a 500 target. For 4000x3000: otherMaxSize = 500,
     * photoMaxSize = 500*4000/3000 = 666, and scaleFactor = min(4000/666, 3000/500) = 6.
     * BitmapFactory rounds that down to the power of two 4, giving about 1000x750, which is then
     * rotated by the EXIF angle.
     */
    private Bitmap getPicTakePicture(int min) {

        // Get orientation
        int orientationInt = 0;
        try {
            ExifInterface exif = new ExifInterface(mCurrentPhotoPath);
            String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (orientation != null) orientationInt = Integer.parseInt(orientation);
        } catch (IOException e) {
        }
        int rotationAngle = 0;
        if (orientationInt == 6) rotationAngle = 90;
        if (orientationInt == 3) rotationAngle = 180;
        if (orientationInt == 8) rotationAngle = 270;

        // On recupere l'image et On la retourne si besoin
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only measures the image; no pixels are loaded.
        options.inJustDecodeBounds = true;
        Bitmap bitmapTest = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
        int photoWidth = options.outWidth;
        int photoHeight = options.outHeight;
        int photoMaxSize = min;
        int otherMaxSize;
        if (photoWidth > photoHeight) {
            otherMaxSize = photoMaxSize;
            photoMaxSize = photoMaxSize * photoWidth / photoHeight;
        } else {
            otherMaxSize = photoMaxSize * photoHeight / photoWidth;
        }
        // Integer division truncates each ratio, so the factor never exceeds what either side
        // allows.
        int scaleFactor = Math.min(photoWidth / photoMaxSize, photoHeight / otherMaxSize);

        // Decode the image file into a Bitmap sized to fill the view
        options.inJustDecodeBounds = false;
        options.inSampleSize = scaleFactor;
        options.inPurgeable = true;
        bitmapTest = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
        return MyFunctions.rotate(bitmapTest, rotationAngle);
    }

    /**
     * Creates an empty .jpg in the app's external Pictures directory, named from a timestamp plus
     * random digits added by createTempFile. Unlike the profile screen, it does not create the
     * directory or record the path itself.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    /**
     * Parses a number or an "a/b" fraction into a double, e.g. "3/2" gives 1.5.
     */
    double parse(String value)
    {
        if (value.contains("/"))
        {
            String[] parts = value.split("/");
            return Double.parseDouble(parts[0]) / Double.parseDouble(parts[1]);
        }
        else
        {
            return Double.parseDouble(value);
        }
    }
}
