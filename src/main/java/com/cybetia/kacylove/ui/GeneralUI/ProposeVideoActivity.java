/*
 * Lets the user record a short self-presentation video and upload it with its metadata. The add
 * button calls dispatchMyVideoRecord, which either opens CameraViewActivity for a result or asks
 * for camera and microphone permissions; a grant comes back through onRequestPermissionsResult and
 * calls dispatch again. onActivityResult passes the recorded file path to uploadVideo, which makes
 * a thumbnail and a metadata map. From there the chain runs uploadVideo2 (file, then map) and
 * uploadVideo3 (cache update and free clicks). One progress HUD is passed down the chain and
 * dismissed at whichever step fails, or at the very end; AppSingleton.userMap is the user data the
 * steps share.
 */
package com.cybetia.kacylove.ui.GeneralUI;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseLogin;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseStorage;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.cybetia.kacylove.ui.GeneralUI.videos.CameraViewActivity;
import com.cybetia.kacylove.ui.GeneralUI.videos.MyExoPlayerVideorActivity;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ProposeVideoActivity extends AppCompatActivity {

    /**
     * Shared cache whose userMap supplies the profile image reference and click count, and which
     * uploadVideo3 writes the new video into.
     */
    AppSingleton appSingleton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_propose_video);

        // Fetched before any click can start the upload chain, since every branch of uploadVideo
        // reads it.
        appSingleton = AppSingleton.getInstance(this);

        Button buttonAdd = findViewById(R.id.buttonAdd);

        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchMyVideoRecord();
            }
        });

    }


    /**
     * Takes a View so it can be bound as a layout click handler; it only finishes the activity.
     */
    public void actionClose(View v) {
        this.finish();
    }

    /**
     * Left empty so back presses are swallowed; the screen closes only through actionClose or the
     * finish at the end of uploadVideo3.
     */
    @Override
    public void onBackPressed() {

    }


    //---------------------------------------------------------------------------------------

    //region VIDEOS
    //------------------------------------------------------------------------------------------------
    private void dispatchMyVideoRecord() {

        // Recording starts only when both camera and microphone permissions are already granted.
        if (ContextCompat.checkSelfPermission(ProposeVideoActivity.this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(ProposeVideoActivity.this,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            Intent takeVideoIntent = new Intent(this, CameraViewActivity.class);

            // These extras give the camera screen the video slot and prompt; uploadVideo writes
            // the same id and question into the stored map.
            takeVideoIntent.putExtra(FirebaseConstants.DATABASE_VIDEO_ID,FirebaseConstants.DATABASE_VIDEO_PRESENTATION);
            takeVideoIntent.putExtra(FirebaseConstants.DATABASE_VIDEO_QUESTION,"Présente toi en 20 secondes");


            // The recording comes back in onActivityResult under REQUEST_MY_VIDEO_CAPTURE.
            startActivityForResult(takeVideoIntent, CameraViewActivity.REQUEST_MY_VIDEO_CAPTURE);
        } else {

            // A true rationale result means the permission was denied before, so the user is sent
            // to settings instead of being asked again. Camera is checked first, so if both were
            // refused only the camera message appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.CAMERA)) {

                Toast.makeText(this,"Veuillez autoriser l’accès à l'appareil photo dans les réglages du téléphone",Toast.LENGTH_LONG).show();

                return;
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.RECORD_AUDIO)) {
                Toast.makeText(this,"Veuillez autoriser l’accès au micro dans les réglages du téléphone",Toast.LENGTH_LONG).show();

                return;
            } else {

                // Reached on a first request, or when Android shows no rationale. Both permissions
                // are requested together under code 23, which onRequestPermissionsResult matches.
                final String[] permissions;
                permissions = new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO};

                final int requestcode = 23;
                ActivityCompat.requestPermissions(ProposeVideoActivity.this, permissions, requestcode);


            }

        }
    }


    /**
     * videoName is used only for the thumbnail file. The video path always ends in the fixed
     * presentation id, so each new recording targets the same storage path.
     */
    private void uploadVideo(String videoPath) {

        String videoName = MyFunctions.getUniqueId();

        // Stays null if any step of frame extraction throws, and a null value selects the
        // profile-image fallback below.
        Bitmap bitmabCompressed = null;

        //thumbnail
        try {

            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(this, Uri.fromFile(new File(videoPath)));
            Bitmap bitmap = mmr.getFrameAtTime();
            mmr.release();

            bitmabCompressed = MyFunctions.getBitmabCompressed(bitmap);


        } catch (Exception e) {
            e.printStackTrace();

        }


        String current_user_id = MyFirebaseLogin.getUserId();

        // Both paths follow users/<user id>/videos/<name>, with .mp4 for the video and .jpg for
        // the thumbnail.
        String videoRef_Str = FirebaseConstants.DATABASE_PATH_USERS + "/" + current_user_id + "/videos/" + FirebaseConstants.DATABASE_VIDEO_PRESENTATION + ".mp4";
        String videoTumbnailRef_Str = FirebaseConstants.DATABASE_PATH_USERS + "/" + current_user_id + "/videos/" + videoName + ".jpg";

        Map<String, Object > newMapVideo = new HashMap<>();

        newMapVideo.put(FirebaseConstants.DATABASE_VIDEO_QUESTION,"Présente toi en 20 secondes");
        newMapVideo.put(FirebaseConstants.DATABASE_VIDEO_ID,FirebaseConstants.DATABASE_VIDEO_PRESENTATION);

        newMapVideo.put(FirebaseConstants.DATABASE_VIDEO_REF,videoRef_Str);
        newMapVideo.put(FirebaseConstants.DATABASE_VIDEO_TUBMNAIL,videoTumbnailRef_Str);

        // Every failure branch further down dismisses this HUD and toasts the error text.
        KProgressHUD progressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        // Three cases: upload the generated thumbnail first; load the user first and use the
        // profile image; or use the cached profile image directly.
        if (bitmabCompressed != null) {

            // The video upload starts only after the thumbnail callback reports no error.
            MyFirebaseStorage.uploadImage(bitmabCompressed, videoTumbnailRef_Str, new MyFirebaseStorage.MyCallback() {
                @Override
                public void callBack(String error) {

                    if (error == null) {
                        //upload video
                        uploadVideo2(videoPath, videoRef_Str, newMapVideo, progressHUD);

                    } else {
                        progressHUD.dismiss();
                        Toast.makeText(ProposeVideoActivity.this, error, Toast.LENGTH_LONG).show();
                    }
                }
            });

        } else if (appSingleton.userMap == null) {

            //the current user is loaded first, for its profile image
            appSingleton.loadCurrentUser(this, new AppSingleton.LoadCallback2() {
                @Override
                public void callBack(String error) {
                    // A non-null userMap after loading means success. The thumbnail field then
                    // overwrites the .jpg path put earlier with the profile image reference.
                    if (appSingleton.userMap != null) {
                        newMapVideo.put(FirebaseConstants.DATABASE_VIDEO_TUBMNAIL, appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_IMAGE_REF));
                        uploadVideo2(videoPath, videoRef_Str, newMapVideo, progressHUD);
                    } else {
                        progressHUD.dismiss();
                        Toast.makeText(ProposeVideoActivity.this, error, Toast.LENGTH_LONG).show();
                    }
                }
            });

        } else {

            //use current user profile image as thumbnail
            String profilImage = (String) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_IMAGE_REF);

            // Replaces the .jpg path put earlier, because no thumbnail file was uploaded in this
            // branch.
            newMapVideo.put(FirebaseConstants.DATABASE_VIDEO_TUBMNAIL,profilImage);

            uploadVideo2(videoPath,videoRef_Str, newMapVideo, progressHUD);
        }

    }


    /**
     * The metadata map is written only after the file upload succeeds, so the stored map never
     * points to a file that failed to upload. userMap is then ensured loaded, because uploadVideo3
     * reads it without a null check.
     */
    private void uploadVideo2(String videoPath, String videoRef_Str, Map<String, Object > newMapVideo, KProgressHUD progressHUD) {

        MyFirebaseStorage.uploadVideo(this,videoPath, videoRef_Str, new MyFirebaseStorage.MyCallback() {
            @Override
            public void callBack(String error) {
                if (error == null) {
                    //upload to Firestore

                    MyFirestore.uploadVideoMap(newMapVideo, new MyFirestore.MyCallbackEdit() {
                        @Override
                        public void callBack(String error) {

                            if (error == null) {

                                AppSingleton singleton = AppSingleton.getInstance(ProposeVideoActivity.this);

                                // uploadVideo3 is reached only once userMap is non-null; a failed
                                // load ends the chain with a toast.
                                if (singleton.userMap != null) {
                                    uploadVideo3(newMapVideo, progressHUD);

                                } else {
                                    singleton.loadCurrentUser(ProposeVideoActivity.this, new AppSingleton.LoadCallback2() {
                                        @Override
                                        public void callBack(String error) {
                                            if (singleton.userMap != null) {
                                                uploadVideo3(newMapVideo, progressHUD);
                                            } else {
                                                progressHUD.dismiss();
                                                Toast.makeText(ProposeVideoActivity.this, error, Toast.LENGTH_LONG).show();
                                            }

                                        }
                                    });
                                }
                            }else {
                                progressHUD.dismiss();
                                Toast.makeText(ProposeVideoActivity.this, error, Toast.LENGTH_LONG).show();

                            }
                        }
                    });
                } else {
                    progressHUD.dismiss();
                    Toast.makeText(ProposeVideoActivity.this, error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Mirrors the new video into the cached userMap and grants free clicks. It needs a non-null
     * appSingleton.userMap.
     */
    private void uploadVideo3(Map<String, Object > newVideoMap, KProgressHUD progressHUD) {

        //update AppSingleton
        Map<String, Object > userVideos = (Map<String, Object>) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_PATH_VIDEOS);

        // A user with no stored videos gets a fresh map, so the put below always has a target.
        if (userVideos == null) {
            userVideos = new HashMap<>();
        }

        // Keyed by the presentation id, so it replaces any earlier presentation entry.
        userVideos.put(FirebaseConstants.DATABASE_VIDEO_PRESENTATION, newVideoMap);
        appSingleton.userMap.put(FirebaseConstants.DATABASE_USER_PATH_VIDEOS, userVideos);


        // Shown before the click update is sent, so it appears even if that update later fails.
        Toast.makeText(this, "Vidéo enregistré avec succés, rendez sur espace profil pour la modifier", Toast.LENGTH_LONG).show();

        long currentNbClicks = 0;

        if (appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_NB_CLICK_LOVE) != null) {

            Object object = appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_NB_CLICK_LOVE);
            // The stored count must be a Long, because this cast unboxes the object directly.
            currentNbClicks = (long) object;
        }


        // A user with no stored count ends up with exactly NB_FREE_CLICKS_VIDEO; otherwise that
        // amount is added to the current total.
        long newNbClicks = currentNbClicks + AppSingleton.NB_FREE_CLICKS_VIDEO;


        Map<String, Object > updateMap = new HashMap<>();
        updateMap.put(FirebaseConstants.DATABASE_USER_NB_CLICK_LOVE, newNbClicks);


        MyFirestore.updateUserData(this, updateMap, new MyFirestore.MyCallbackEdit() {
            @Override
            public void callBack(String error) {

                // The HUD closes and the activity finishes whether or not the update succeeded; an
                // error is only toasted first.
                progressHUD.dismiss();
                if (error != null) {
                    Toast.makeText(ProposeVideoActivity.this, error, Toast.LENGTH_LONG).show();
                }

                ProposeVideoActivity.this.finish();
            }
        });

    }



    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the code sent by dispatchMyVideoRecord is handled; any other code is ignored.
        switch (requestCode) {
            case 23: {
                // If request is cancelled, the result arrays are empty.
                boolean granted = grantResults.length > 0;
                for (int g : grantResults) {
                    if (g != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }

                if (granted) {
                    // Re-entering dispatch now passes its permission check and opens the camera.
                    dispatchMyVideoRecord();

                }
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled recordings, where resultCode is not RESULT_OK, start no upload.
        if (requestCode == CameraViewActivity.REQUEST_MY_VIDEO_CAPTURE && resultCode == RESULT_OK) {


            // The path is read under the key that MyExoPlayerVideorActivity defines.
            String videoPath = data.getStringExtra(MyExoPlayerVideorActivity.VIDEO_PATH);

            uploadVideo(videoPath);
        }

    }

    //endregion
    //------------------------------------------------------------------------------------------------




}
