/*
 * Builds one row of the profile video editor for a single video question. The row shows the
 * question text and, when the cached user map holds an answer for that question, its thumbnail and
 * review status. Its button records a first answer or re-records one. Recording is started on the
 * host activity, which receives the camera result, so this row never uploads anything itself.
 * Tapping the thumbnail plays the answer from a per-user local file, downloading it from storage
 * first when that file is not there yet.
 */
package com.cybetia.kacylove.ui.Tabbar.MonCompte.EditProfil;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseLogin;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseStorage;
import com.cybetia.kacylove.ui.GeneralUI.videos.CameraViewActivity;
import com.cybetia.kacylove.ui.GeneralUI.videos.MyExoPlayerVideorActivity;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.util.Map;

public class AddVideoView extends LinearLayout {

    /**
     * Kept as an Activity rather than a plain Context because the click handlers start an activity
     * for a result and request permissions, and both need an Activity.
     */
    private Activity context;
    private String currentQuestion;
    private String currentVideoId;
    public Switch switchInteret;
    public String keyInteret;
    private Map<String, Object> mapvideo;

    public AddVideoView(final Activity contextMain, Map<String, Object> mapV) {
        super(contextMain);

        context = contextMain;
        mapvideo = mapV;

        LayoutInflater.from(context).inflate(R.layout.cell_video_edit_profil, this, true);

        TextView tvTitle = findViewById(R.id.tvtitle);
        final RelativeLayout rlVideo = findViewById(R.id.rlVideo);
        final ImageView imageVideo = findViewById(R.id.imageVideo);
        final Button buttonRepondre = findViewById(R.id.buttonRepondre);
        TextView videoStatus = findViewById(R.id.video_status);

        // The question map supplies the text and the id. The id is the key that links the question
        // to the user's answer in the cached videos map below.
        final String question = (String) mapV.get(FirebaseConstants.DATABASE_VIDEO_QUESTION);
        final String videoId = (String) mapV.get(FirebaseConstants.DATABASE_VIDEO_ID);

        tvTitle.setText(question);

        // The cached user map holds a videos map keyed by question id. A missing videos map and a
        // missing entry both lead to the no-answer layout.
        final Map<String, Object> userVideos = (Map) AppSingleton.getInstance(context).userMap.get(FirebaseConstants.DATABASE_USER_PATH_VIDEOS);
        final Map<String, Object> mapVideo;
        if (userVideos != null) {
            mapVideo = (Map<String, Object>) userVideos.get(videoId);
        } else {
            mapVideo = null;
        }

        if (mapVideo != null) {
            rlVideo.setVisibility(View.VISIBLE);
            videoStatus.setVisibility(View.VISIBLE);
            buttonRepondre.setText("Modifier la vidéo");

            String image = (String) mapVideo.get(FirebaseConstants.DATABASE_VIDEO_TUBMNAIL);

            // The thumbnail is drawn 80dp square with a 40dp corner radius, half its width, so it
            // appears as a circle. With no thumbnail reference the image view keeps its inflated
            // content.
            int widthimageVideo = MyFunctions.convertDpToPixel(80, context);
            if (image != null) {
                MyFirebaseStorage.displayImageRadius(image, imageVideo, widthimageVideo, widthimageVideo, MyFunctions.convertDpToPixel(40, context));
            }

            // Validated takes precedence over rejected, and rejected over pending. A missing
            // rejected flag counts as false, so an answer with neither flag set shows as awaiting
            // validation.
            boolean valide = (boolean) mapVideo.get(FirebaseConstants.DATABASE_VIDEO_VALIDATE);
            boolean rejected = (boolean) ((mapVideo.get(FirebaseConstants.DATABASE_VIDEO_REJECTED) != null) ? mapVideo.get(FirebaseConstants.DATABASE_VIDEO_REJECTED) : false);

            if (valide) {
                videoStatus.setText("Vidéo validée");
                videoStatus.setTextColor(ContextCompat.getColor(context, R.color.my_green));
            } else if (rejected) {
                videoStatus.setText("Vidéo rejeté par l'équipe de validation !");
                videoStatus.setTextColor(Color.RED);
            } else {
                videoStatus.setText("Vidéo en attente de validation");
                videoStatus.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
            }

        } else {
            videoStatus.setVisibility(View.GONE);
            rlVideo.setVisibility(View.GONE);
            buttonRepondre.setText("Répondre en vidéo");
        }

        buttonRepondre.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both camera and microphone must be granted before recording. The capture is
                // started on the host activity, so the result, carrying the id and question
                // extras, arrives in that activity's onActivityResult and not in this view.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    Intent intent = new Intent(context, CameraViewActivity.class);
                    currentQuestion = question;
                    currentVideoId = videoId;
                    intent.putExtra(FirebaseConstants.DATABASE_VIDEO_ID, currentVideoId);
                    intent.putExtra(FirebaseConstants.DATABASE_VIDEO_QUESTION, currentQuestion);
                    context.startActivityForResult(intent, CameraViewActivity.REQUEST_MY_VIDEO_CAPTURE);
                } else {
                    // shouldShowRequestPermissionRationale returns true once the user has already
                    // refused a permission. In that case a toast points to the phone settings
                    // instead of asking again. The camera is checked before the microphone, and
                    // both are requested together only when neither rationale case applies.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CAMERA)) {
                        Toast.makeText(context, "Veuillez autoriser l’accès à l'appareil photo dans les réglages du téléphone", Toast.LENGTH_LONG).show();
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.RECORD_AUDIO)) {
                        Toast.makeText(context, "Veuillez autoriser l’accès au micro dans les réglages du téléphone", Toast.LENGTH_LONG).show();
                    } else {
                        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 23);
                    }
                }
            }
        });

        rlVideo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reachable only when an answer exists, since the thumbnail block is hidden
                // otherwise. The storage reference is read at click time from the videos map
                // captured when the row was built.
                String refVideo = (String) ((Map) userVideos.get(videoId)).get(FirebaseConstants.DATABASE_VIDEO_REF);

                // The local copy lives in the app's private files under the videos folder, named
                // as user id, underscore, question id. For user u1 and question q2 that gives
                // u1_q2.mp4. An existing file is played without any network call.
                File mediaStorageDir = new File(context.getFilesDir(), MyFirebaseStorage.VIDEOS_FOLDER);
                String fileName = MyFirebaseLogin.getUserId() + "_" + videoId + ".mp4";
                File mediaFile = new File(mediaStorageDir, fileName);

                if (mediaFile.exists()) {
                    playVideo(videoId);
                } else {
                    final KProgressHUD progressHUD = KProgressHUD.create(context)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setAnimationSpeed(2)
                            .setDimAmount(0.5f)
                            .show();
                    // A blocking spinner covers the download and is dismissed on both outcomes.
                    // The video then plays on success, or the error text is shown.
                    MyFirebaseStorage.downloadVideoRef(context, refVideo, videoId, MyFirebaseLogin.getUserId(), new MyFirebaseStorage.MyCallback() {
                        @Override
                        public void callBack(String error) {
                            progressHUD.dismiss();
                            if (error == null) {
                                playVideo(videoId);
                            } else {
                                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Rebuilds the same file path as the click handler and passes its absolute path to the player
     * activity. The two name formats must stay identical, or playback will open a file other than
     * the one that was checked or downloaded.
     */
    private void playVideo(String videoId) {
        File mediaStorageDir = new File(context.getFilesDir(), MyFirebaseStorage.VIDEOS_FOLDER);
        String fileName = MyFirebaseLogin.getUserId() + "_" + videoId + ".mp4";
        File videoFile = new File(mediaStorageDir, fileName);
        Intent intent = new Intent(context, MyExoPlayerVideorActivity.class);
        intent.putExtra(MyExoPlayerVideorActivity.VIDEO_PATH, videoFile.getAbsolutePath());
        context.startActivity(intent);
    }
}
