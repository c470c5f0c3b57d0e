/*
 * Records a video answer through the system camera app and hands the file path back to the caller.
 * onCreate shows the question. actionRecord creates the target file in app storage, shares it
 * through the FileProvider and starts the capture. onActivityResult turns the camera's answer into
 * this screen's result and then finishes. mCurrentVideoPath carries the chosen file from the
 * recording step to the result step.
 */
package com.cybetia.kacylove.ui.GeneralUI.videos;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseStorage;

import java.io.File;

/**
 * Shows the "question" extra and records the answer with the system camera into
 * files/videos/<uniqueId>.mp4. On success it returns RESULT_OK with VIDEO_PATH set to that file and
 * the "video_id" and "question" extras given back. Callers check CAMERA and RECORD_AUDIO first.
 */
public class CameraViewActivity extends AppCompatActivity {

    /**
     * Request code for starting this screen; no caller uses it for anything else.
     */
    public static int REQUEST_MY_VIDEO_CAPTURE = 101;

    /**
     * Request code used only for the camera intent, separate from REQUEST_MY_VIDEO_CAPTURE, which
     * callers use to start this screen.
     */
    static final int REQUEST_VIDEO_CAPTURE = 1;
    /**
     * The presentation video's question asks for 20 seconds.
     */
    static final int PRESENTATION_DURATION_SECONDS = 20;

    /**
     * Set by actionRecord and read back by onActivityResult once the camera returns.
     */
    String mCurrentVideoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_view);

        TextView tvQuestion = findViewById(R.id.tvQuestion);
        tvQuestion.setText(getIntent().getStringExtra(FirebaseConstants.DATABASE_VIDEO_QUESTION));
    }

    public void actionRecord(View view) {
        // The folder lies under the app's private files directory; mkdir creates only this last
        // level, which is enough because getFilesDir already exists.
        File myLocalFolder = new File(getFilesDir(), MyFirebaseStorage.VIDEOS_FOLDER);
        if (!myLocalFolder.exists()) {
            myLocalFolder.mkdir();
        }
        // Each recording gets a fresh random UUID name, so repeated recordings never reuse a file.
        File videoFile = new File(myLocalFolder, MyFunctions.getUniqueId() + ".mp4");
        mCurrentVideoPath = videoFile.getAbsolutePath();

        // The camera app cannot write to a private file path, so the file is handed over as a
        // content URI; this authority must match the provider declared in the manifest.
        Uri videoURI = FileProvider.getUriForFile(this,
                "com.cybetia.kacylove.fileprovider",
                videoFile);
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoURI);
        // The duration is capped at 20 seconds only when the video id equals the presentation id;
        // any other question sets no limit here.
        if (FirebaseConstants.DATABASE_VIDEO_PRESENTATION.equals(getIntent().getStringExtra(FirebaseConstants.DATABASE_VIDEO_ID))) {
            takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, PRESENTATION_DURATION_SECONDS);
        }
        startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code goes only to super and leaves this screen open.
        if (requestCode == REQUEST_VIDEO_CAPTURE) {
            if (resultCode == RESULT_OK) {
                Intent result = new Intent();
                // The path is the one chosen before recording rather than anything read from data,
                // because with EXTRA_OUTPUT the camera writes into that file.
                result.putExtra(MyExoPlayerVideorActivity.VIDEO_PATH, mCurrentVideoPath);
                result.putExtra(FirebaseConstants.DATABASE_VIDEO_ID, getIntent().getStringExtra(FirebaseConstants.DATABASE_VIDEO_ID));
                result.putExtra(FirebaseConstants.DATABASE_VIDEO_QUESTION, getIntent().getStringExtra(FirebaseConstants.DATABASE_VIDEO_QUESTION));
                setResult(RESULT_OK, result);
            } else {
                // Any non-OK result, such as the user backing out of the camera, returns
                // RESULT_CANCELED with no data.
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }
}
