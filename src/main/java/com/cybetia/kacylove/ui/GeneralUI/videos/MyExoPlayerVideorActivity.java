package com.cybetia.kacylove.ui.GeneralUI.videos;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.cybetia.kacylove.R;

/**
 * Full-screen player for the local video file given in the VIDEO_PATH extra. It closes when the
 * video ends or on the close button.
 */
public class MyExoPlayerVideorActivity extends AppCompatActivity {

    /**
     * Extra key of a local video path: this screen's input, and CameraViewActivity's result.
     */
    public static String VIDEO_PATH = "video_path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_exo_player_videor);

        VideoView videoView = findViewById(R.id.videoView);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        videoView.setVideoPath(getIntent().getStringExtra(VIDEO_PATH));
        videoView.start();
    }

    public void actionClose(View view) {
        finish();
    }
}
