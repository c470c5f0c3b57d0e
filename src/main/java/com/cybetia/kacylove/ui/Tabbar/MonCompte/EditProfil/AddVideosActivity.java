/*
 * Lists the profile's video questions and uploads the user's recorded answers. Questions are
 * fetched from Firestore and turned into one AddVideoView each. Those rows launch the camera on
 * this activity, so each finished recording comes back through onActivityResult. The upload runs
 * as a chain: thumbnail image, then video file, then the video's metadata document. Only after all
 * three succeed is the cached user map updated and the list rebuilt. currentVideoId and
 * currentQuestion carry the answered question from the camera result into that chain.
 */
package com.cybetia.kacylove.ui.Tabbar.MonCompte.EditProfil;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseLogin;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseStorage;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.cybetia.kacylove.ui.GeneralUI.GeneralActiviity1;
import com.cybetia.kacylove.ui.GeneralUI.videos.CameraViewActivity;
import com.cybetia.kacylove.ui.GeneralUI.videos.MyExoPlayerVideorActivity;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AddVideosActivity extends GeneralActiviity1 {

    AppSingleton appSingleton;
    /**
     * Question maps from the last successful fetch. displayVideos iterates them, so it must not
     * run before the first fetch succeeds.
     */
    private ArrayList<Map<String, Object>> arrayVideos;

    private String currentQuestion;
    private String currentVideoId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_videos);
        getSupportActionBar().setTitle("Vidéos");
        appSingleton = AppSingleton.getInstance(this);

        loadVideosQuestions();

        callbackBack = new CallbackBack() {
            @Override
            public void callBack() {

            }
        };
    }

    private void displayVideos() {
        LinearLayout llVideos = findViewById(R.id.llVideos);
        // The old rows are cleared first so that a rebuild after an upload replaces them instead
        // of duplicating them. Each new row reads the cached user map again, which is how a fresh
        // answer becomes visible.
        llVideos.removeAllViews();
        for (int i = 0; i < arrayVideos.size(); i++) {
            Map<String, Object> mapVideo = arrayVideos.get(i);
            llVideos.addView(new AddVideoView(this, mapVideo));
        }
    }

    public void loadVideosQuestions() {
        // On error, any list already shown stays on screen and only a toast is added.
        MyFirestore.getVideosQuestions(new MyFirestore.MyCallbackArray() {
            @Override
            public void callBack(ArrayList<Map<String, Object>> array, String error) {
                if (error == null) {
                    arrayVideos = array;
                    displayVideos();
                } else {
                    Toast.makeText(AddVideosActivity.this, error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void uploadVideo(final String videoPath) {
        final String uniqueId = MyFunctions.getUniqueId();
        // A frame taken from the recording becomes the thumbnail. If no frame can be extracted,
        // the method ends with a toast asking for a new recording and nothing is uploaded.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(AddVideosActivity.this, Uri.fromFile(new File(videoPath)));
        Bitmap bitmap = retriever.getFrameAtTime();
        try {
            retriever.release();
        } catch (IOException e) {
        }
        if (bitmap != null) {

            bitmap = MyFunctions.getBitmabCompressed(bitmap);

            // The video path is keyed by question id, so answering the same question again targets
            // the same storage object. The thumbnail gets a fresh unique id, and so a new name, on
            // every upload.
            final String refVideo = FirebaseConstants.DATABASE_PATH_USERS + "/" + MyFirebaseLogin.getUserId() + "/videos/" + currentVideoId + ".mp4";
            final String refImageMini = FirebaseConstants.DATABASE_PATH_USERS + "/" + MyFirebaseLogin.getUserId() + "/videos/" + uniqueId + ".jpg";

            // The same metadata is written to Firestore and, once that succeeds, put into the
            // local cache.
            final Map<String, Object> mapVideo = new HashMap<>();
            mapVideo.put(FirebaseConstants.DATABASE_VIDEO_QUESTION, currentQuestion);
            mapVideo.put(FirebaseConstants.DATABASE_VIDEO_ID, currentVideoId);
            mapVideo.put(FirebaseConstants.DATABASE_VIDEO_REF, refVideo);
            mapVideo.put(FirebaseConstants.DATABASE_VIDEO_TUBMNAIL, refImageMini);

            // The spinner stays up for the whole chain, and every branch, success or failure at
            // any step, dismisses it.
            final KProgressHUD progressHUD = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();

            // Each step starts only inside the success branch of the previous one. A failure
            // therefore stops the chain, later steps never run, and the failing step's error text
            // is shown as a toast.
            MyFirebaseStorage.uploadImage(bitmap, refImageMini, new MyFirebaseStorage.MyCallback() {
                @Override
                public void callBack(String error) {
                    if (error == null) {
                        MyFirebaseStorage.uploadVideo(AddVideosActivity.this, videoPath, refVideo, new MyFirebaseStorage.MyCallback() {
                            @Override
                            public void callBack(String error) {
                                if (error == null) {
                                    MyFirestore.uploadVideoMap(mapVideo, new MyFirestore.MyCallbackEdit() {
                                        @Override
                                        public void callBack(String error) {
                                            if (error == null) {
                                                progressHUD.dismiss();
                                                // Mirrors the server write in the cached user map,
                                                // creating the videos map when the user had none.
                                                // The entry is stored under the question id as read
                                                // from the field when this callback runs.
                                                Map<String, Object> userVideos = (Map<String, Object>) appSingleton.userMap.get(FirebaseConstants.DATABASE_USER_PATH_VIDEOS);
                                                if (userVideos == null) {
                                                    userVideos = new HashMap<>();
                                                }
                                                userVideos.put(currentVideoId, mapVideo);

                                                appSingleton.userMap.put(FirebaseConstants.DATABASE_USER_PATH_VIDEOS, userVideos);
                                                displayVideos();
                                            } else {
                                                progressHUD.dismiss();
                                                Toast.makeText(AddVideosActivity.this, error, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                } else {
                                    progressHUD.dismiss();
                                    Toast.makeText(AddVideosActivity.this, error, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        progressHUD.dismiss();
                        Toast.makeText(AddVideosActivity.this, error, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(this, "Une erreur s'est produite, veuillez reprendre la vidéo", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful capture for this request code triggers an upload. The returned intent
        // carries the id and question extras that the row put in, plus the local path of the
        // recording.
        if (requestCode == CameraViewActivity.REQUEST_MY_VIDEO_CAPTURE && resultCode == RESULT_OK) {
            String videoPath = intent.getStringExtra(MyExoPlayerVideorActivity.VIDEO_PATH);
            currentVideoId = intent.getStringExtra(FirebaseConstants.DATABASE_VIDEO_ID);
            currentQuestion = intent.getStringExtra(FirebaseConstants.DATABASE_VIDEO_QUESTION);
            uploadVideo(videoPath);
        }
    }
}
