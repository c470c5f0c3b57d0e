/*
 * Registration step for the profile photo. On open it downloads the user's stored profile image,
 * if there is one, and shows it as a preview. The user can instead pick a gallery image or take a
 * camera photo; runtime permission answers come back through onRequestPermissionsResult, which
 * re-enters the matching dispatch method. Either source is decoded to a bitmap of about 700 px on
 * its shorter side and previewed as a circle. On Next, a new image is uploaded in full and then as
 * a mini copy, one after the other. displayNextScreen then writes the storage paths and flags into
 * the user map and opens the verification-photo step.
 */
package com.cybetia.kacylove.ui.Login.Inscription;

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
import android.util.Log;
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
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class InscriptionImageActivity extends AppCompatActivity {

    /**
     * Registration data carried between screens; displayNextScreen adds the image entries before
     * forwarding it.
     */
    HashMap<String, Object> mapUser;
    ImageView imageView;
    /**
     * Absolute path of the file the camera app writes into. It is set by createImageFile and read
     * back in getPicTakePicture.
     */
    String mCurrentPhotoPath;
    /**
     * Image newly chosen on this screen. When it is non-null, Next uploads it, and a late download
     * of the previous image will not replace its preview.
     */
    private Bitmap bitmap;
    /**
     * Profile image already in storage. It lets Next skip the upload when the user picks nothing
     * new.
     */
    private Bitmap exBitmap;

    /**
     * Request codes that tell apart the permission and activity results handled below; each must
     * stay distinct within its callback.
     */
    static final int REQUEST_TAKE_PHOTO_PERMISSION = 59;
    static final int REQUEST_STORAGE_PERMISSION = 7;
    static final int REQUEST_IMAGE_CAPTURE = 4;
    static final int REQUEST_EXISTING_IMAGE = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inscription_image);
        // The activity can be recreated while the camera app is in front, so the photo path is
        // restored here. Without it, the capture result would have no file to decode.
        if (savedInstanceState != null) mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");

        // Get the map user
        mapUser = (HashMap<String, Object>) getIntent().getSerializableExtra("mapUser");

        // Load ex picture
        String refImageProfil = "images/users/" + MyFirebaseLogin.getUserId() + "/" + MyFirebaseLogin.getUserId() +".jpg";
        // Shows the stored image only if the user has not already chosen a new one, so a slow
        // download cannot overwrite a fresh pick. A null bitmap, meaning no image or an error,
        // leaves the preview unchanged.
        MyFirebaseStorage.downloadRef(refImageProfil, new MyFirebaseStorage.CallbackDownload() {
            @Override
            public void callBack(String msgError, Bitmap bitmap) {
                if (bitmap != null) {
                    if (InscriptionImageActivity.this.bitmap == null) {
                        exBitmap = bitmap;
                        // The preview is a 200 dp square cropped from the centre and rounded with
                        // a radius of half its width, which makes a circle; on a 2x screen that is
                        // 400 px with a radius of 200.
                        int width = MyFunctions.convertDpToPixel(200, getApplicationContext());
                        Bitmap reducedbitmap = MyFunctions.scaleCenterCrop(exBitmap, width, width);
                        Rounded rounded = new Rounded(width / 2, Rounded.Corners.ALL);
                        imageView.setImageBitmap(rounded.transform(reducedbitmap));
                    }
                }
            }
        });

        imageView = findViewById(R.id.imageView);

        // Set Existing Picture button
        final Button buttonLibrary = findViewById(R.id.buttonLibrary);
        buttonLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Display Intent
                dispatchExistingPictureIntent();
            }
        });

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

                // With no new image, Next either reuses the stored one without uploading or asks
                // the user to add a picture.
                if (bitmap == null) {
                    if (exBitmap != null)
                        displayNextScreen();
                    else
                        MyFunctions.myAlertMessage(InscriptionImageActivity.this, "Veuillez ajouter une image", null);
                    return;
                }

                // Display progress
                final KProgressHUD hud = KProgressHUD.create(InscriptionImageActivity.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();

                // The full image is uploaded first and the mini copy only after it succeeds, so
                // the two uploads never run at once. A null message means success. The progress
                // HUD is dismissed on the first error or after the second upload finishes.
                MyFirebaseStorage.uploadImage(bitmap, refImageProfil, new MyFirebaseStorage.MyCallback() {
                    @Override
                    public void callBack(String s) {
                        if (s != null) {
                            hud.dismiss();
                            MyFunctions.myAlertMessage(InscriptionImageActivity.this, s, "Erreur");
                            return;
                        }

                        // Mini ref
                        String refMiniProfil = "images/users/" + MyFirebaseLogin.getUserId() + "/mini_" + MyFirebaseLogin.getUserId() +".jpg";
                        // The mini copy is derived from the same bitmap with a size argument of
                        // 300 and goes to a path prefixed "mini_".
                        Bitmap miniBitmap = MyFunctions.getResizedBitmap(bitmap, 300);

                        MyFirebaseStorage.uploadImage(miniBitmap, refMiniProfil, new MyFirebaseStorage.MyCallback() {
                            @Override
                            public void callBack(String s) {
                                hud.dismiss();
                                if (s != null) {
                                    MyFunctions.myAlertMessage(InscriptionImageActivity.this, s, "Erreur");
                                    return;
                                }

                                displayNextScreen();
                            }
                        });
                    }
                });
            }
        });
    };

    /**
     * Rebuilds the same two storage paths used for the uploads, so they must stay in step with the
     * strings in onCreate. It also marks the image as not validated and the user as not hidden
     * before moving on.
     */
    private void displayNextScreen() {
        String refImageProfil = "images/users/" + MyFirebaseLogin.getUserId() + "/" + MyFirebaseLogin.getUserId() +".jpg";
        String refMiniProfil = "images/users/" + MyFirebaseLogin.getUserId() + "/mini_" + MyFirebaseLogin.getUserId() +".jpg";

        mapUser.put(FirebaseConstants.DATABASE_USER_IMAGE_REF, refImageProfil);
        mapUser.put(FirebaseConstants.DATABASE_USER_IMAGE_REF_MINI, refMiniProfil);
        mapUser.put(FirebaseConstants.DATABASE_IMAGE_VALIDATE, false);
        mapUser.put(FirebaseConstants.DATABASE_USER_ADMIN_HIDDEN, false);

        Intent myIntent = new Intent(InscriptionImageActivity.this, InscriptionImageVerificationActivity.class);
        myIntent.putExtra("mapUser", mapUser);
        startActivity(myIntent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera file path across recreation; onCreate reads it back under the same key.
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataReceived) {
        super.onActivityResult(requestCode, resultCode, dataReceived);

        // Camera
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == RESULT_OK) {

                // On recupere l'image
                bitmap = getPicTakePicture(700);

                int width = MyFunctions.convertDpToPixel(200, getApplicationContext());
                Bitmap reducedbitmap = MyFunctions.scaleCenterCrop(bitmap, width, width);
                Rounded rounded = new Rounded(width / 2, Rounded.Corners.ALL);
                imageView.setImageBitmap(rounded.transform(reducedbitmap));
            }
        }
        // Exisitng Picture
        else if (requestCode == REQUEST_EXISTING_IMAGE) {
            if (resultCode == RESULT_OK) {

                // Gallery pick: the returned content Uri is queried for its MediaStore
                // orientation, which stays -1 when no row comes back. It is then decoded and
                // passed to getBitmabCompressed with the 700 target.
                Uri selectedImage = dataReceived.getData();

                try {
                    String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
                    Cursor cur = managedQuery(selectedImage, orientationColumn, null, null, null);
                    int orientation = -1;
                    if (cur != null && cur.moveToFirst()) {
                        orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
                    }

                    // Decodes the whole original without sampling. The reduced copy that replaces
                    // it is the one kept in bitmap.
                    InputStream imageStream = getContentResolver().openInputStream(selectedImage);
                    Bitmap exbitmap = BitmapFactory.decodeStream(imageStream, null, null);
                    imageStream.close();

                    bitmap = MyFunctions.getBitmabCompressed(exbitmap, orientation, 700);

                    // Logs the byte counts before and after reduction for comparison.
                    int exSize = exbitmap.getByteCount();
                    int newSize = bitmap.getByteCount();
                    Log.d("Ex Size", String.valueOf(exSize));
                    Log.d("New Size", String.valueOf(newSize));

                    int width = MyFunctions.convertDpToPixel(200, getApplicationContext());
                    Bitmap reducedExBitmap = MyFunctions.scaleCenterCrop(bitmap, width, width);
                    Rounded rounded = new Rounded(width / 2, Rounded.Corners.ALL);
                    imageView.setImageBitmap(rounded.transform(reducedExBitmap));

                } catch (IOException e) {
                    e.printStackTrace();
                    MyFunctions.myAlertMessage(InscriptionImageActivity.this, "Impossible d'ouvrir cette image", "Erreur");
                }
            }
        }
    }

    /**
     * Camera flow. Without permission, the user gets a toast when a rationale applies and a
     * permission request otherwise; a granted request calls this method again. With permission, it
     * checks that a camera activity exists and creates the target file. It passes that file as a
     * FileProvider Uri, whose authority string must match the provider declared for the app. If no
     * camera app resolves or the file cannot be created, photoFile stays null and nothing is
     * launched.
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
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
                MyFunctions.myAlertMessage(InscriptionImageActivity.this, "Impossible de créer la photo", "Erreur");
            }
        }
        // Continue only if the File was successfully created
        if (photoFile != null) {
            Uri photoURI = FileProvider.getUriForFile(this,
                    "com.cybetia.kacylove.fileprovider",
                    photoFile);

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * A request is treated as granted only if every entry equals PERMISSION_GRANTED. An empty
     * array leaves granded true, so the dispatch method runs again and re-checks the permission
     * itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_TAKE_PHOTO_PERMISSION) {
            // If request is cancelled, the result arrays are empty.
            boolean granded = true;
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
        } else  if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // If request is cancelled, the result arrays are empty.
            boolean granded = true;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    continue;
                }
                granded = false;
                break;
            }

            if (granded) {
                // Launch intent
                dispatchExistingPictureIntent();
            }
            return;
        }
    }

    /**
     * With storage permission, opens the gallery picker; the result arrives as
     * REQUEST_EXISTING_IMAGE. Without it, a permission request is made only when no rationale
     * applies; otherwise the method returns without doing anything.
     */
    private void dispatchExistingPictureIntent() {

        // Check storage permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            }
        } else {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(galleryIntent, REQUEST_EXISTING_IMAGE);
        }
    }

    /**
     * Reads the EXIF orientation (6, 3 or 8 map to 90, 180 or 270 degrees; any other value or a
     * read failure gives 0). It then decodes the file with a sample size so the shorter side lands
     * near min, and rotates the result upright.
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
        // A bounds-only decode returns no bitmap; it only fills outWidth and outHeight.
        options.inJustDecodeBounds = true;
        Bitmap bitmapTest = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
        int photoWidth = options.outWidth;
        int photoHeight = options.outHeight;
        int photoMaxSize = min;
        int otherMaxSize;
        // The shorter side gets the target min and the longer side a proportional target. For
        // 4000x3000 with min 700: otherMaxSize = 700, photoMaxSize = 700*4000/3000 = 933, and
        // scaleFactor = min(4000/933, 3000/700) = min(4, 4) = 4, which decodes to about 1000x750.
        if (photoWidth > photoHeight) {
            otherMaxSize = photoMaxSize;
            photoMaxSize = photoMaxSize * photoWidth / photoHeight;
        } else {
            otherMaxSize = photoMaxSize * photoHeight / photoWidth;
        }
        int scaleFactor = Math.min(photoWidth / photoMaxSize, photoHeight / otherMaxSize);

        // Decode the image file into a Bitmap sized to fill the view
        options.inJustDecodeBounds = false;
        // BitmapFactory treats a sample size below 1 as 1, so photos already smaller than the
        // target decode at full size.
        options.inSampleSize = scaleFactor;
        options.inPurgeable = true;
        bitmapTest = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
        return MyFunctions.rotate(bitmapTest, rotationAngle);
    }

    /**
     * Creates an empty .jpg in the app's external Pictures directory, creating the directory first
     * if needed. createTempFile appends random digits to the timestamped prefix, so two photos
     * taken within the same second still get distinct names. It returns null if the directory
     * cannot be created.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        boolean succes = true;
        if (!storageDir.exists()) {
            succes = storageDir.mkdirs();
        }
        File image = null;

        if (succes) {
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
            // Keep the path to decode the captured photo later
            mCurrentPhotoPath = image.getAbsolutePath();
        }
        return image;
    }

    /**
     * Parses a plain number or an "a/b" fraction into a double, e.g. "72/1" gives 72.0. Only the
     * first two parts of the split are used.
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
