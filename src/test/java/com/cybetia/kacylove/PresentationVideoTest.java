/*
 * Robolectric tests of the presentation-video flow. After sign-in the camera screen is reached,
 * either from Home's video strip or from ProposeVideoActivity, and an activity result carrying a
 * file path is fed back with receiveResult. No camera app runs: the test writes the recorded file
 * itself. Each test then checks users/<uid>.user_videos.video_presentation, the thumbnail
 * reference and user_nb_click_loves. The first test also checks the Storage bytes, the validation
 * copy and the toast.
 */
package com.cybetia.kacylove;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.ui.GeneralUI.ProposeVideoActivity;
import com.cybetia.kacylove.ui.GeneralUI.videos.CameraViewActivity;
import com.cybetia.kacylove.ui.GeneralUI.videos.MyExoPlayerVideorActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

/** Recording the presentation video from Home's video strip or the screen proposing it, its upload and its reward. */
public class PresentationVideoTest extends RobolectricApp {

    @Test
    public void recordAndUploadPresentationVideoGivesClickNLoves() throws Exception {
        String me = signIn("paul");
        put("users/" + me, profile(me, "Paul", "m", 30));
        // location answered at the first start, so that no other permission request is pending
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity main = launch();
        RecyclerView strip = main.findViewById(R.id.recycler_view_vidoes);

        // CAMERA and RECORD_AUDIO are not yet granted, so the first strip cell requests both
        // instead of starting the camera.
        item(strip, 0).performClick();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // With both permissions granted, the same click starts CameraViewActivity.
        item(strip, 0).performClick();
        Intent toCamera = shadowOf(main).getNextStartedActivity();
        CameraViewActivity camera = open(CameraViewActivity.class, toCamera);
        assertEquals("Présente toi en 20 secondes", ((TextView) camera.findViewById(R.id.tvQuestion)).getText().toString());
        ArrayList<View> record = new ArrayList<>();
        // The record control is found by its text, so this lookup depends on the
        // camera_view_record string.
        camera.getWindow().getDecorView().findViewsWithText(record, camera.getString(R.string.camera_view_record), View.FIND_VIEWS_WITH_TEXT);
        record.get(0).performClick();

        Intent capture = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // The duration limit of 20 matches the 20 seconds in the question.
        assertEquals(20, capture.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        // The capture app's result is an empty OK intent, so CameraViewActivity must return the
        // path it chose itself.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent recorded = shadowOf(camera).getResultIntent();
        String path = recorded.getStringExtra(MyExoPlayerVideorActivity.VIDEO_PATH);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The returned path and the capture's EXTRA_OUTPUT must name the same file.
        assertEquals(new File(path).getName(), output.getLastPathSegment());
        byte[] mp4 = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        Files.write(new File(path).toPath(), mp4);   // what the camera app recorded there
        // Registers a 64x48 frame at time 1 for this file's Uri so that a thumbnail can be taken
        // from it.
        ShadowMediaMetadataRetriever.addFrame(main, Uri.fromFile(new File(path)), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // Hands the camera screen's result back to the main activity, which carries out the
        // upload.
        shadowOf(main).receiveResult(toCamera, Activity.RESULT_OK, recorded);
        idle();

        Map<String, Object> user = get("users/" + me);
        Map<String, Object> video = (Map<String, Object>) ((Map<String, Object>) user.get("user_videos")).get("video_presentation");
        assertEquals("users/" + me + "/videos/video_presentation.mp4", video.get("video_ref"));
        // The uploaded video starts with video_validate false, and the same thumbnail reference is
        // written under video_validate/<uid>/videos/video_presentation.
        assertEquals(false, video.get("video_validate"));
        assertEquals(video.get("tumbnail_ref"), get("video_validate/" + me + "/videos/video_presentation").get("tumbnail_ref"));
        assertArrayEquals(mp4, stored((String) video.get("video_ref")));
        String thumbnail = (String) video.get("tumbnail_ref");   // the first frame, uploaded beside the video
        assertTrue(thumbnail.startsWith("users/" + me + "/videos/") && stored(thumbnail).length > 0);
        // 3L because Firestore stores whole numbers as longs.
        assertEquals(3L, user.get("user_nb_click_loves"));
        assertEquals("Vidéo enregistré avec succés, rendez sur espace profil pour la modifier", ShadowToast.getTextOfLatestToast());
    }

    // The process was restarted while the camera recorded (the user is not loaded) and the video
    // gives no frame: the profile photo is the thumbnail.
    @Test
    public void proposedVideoWithoutFrameAfterRestartUsesProfilePhoto() throws Exception {
        String me = signIn("paul");
        Map<String, Object> paul = profile(me, "Paul", "m", 30);
        // With no user_videos, launch opens ProposeVideoActivity instead of the main screen, as
        // asserted below.
        paul.remove("user_videos");
        put("users/" + me, paul);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity propose = launch();
        assertEquals(ProposeVideoActivity.class, propose.getClass());
        click(propose, R.id.buttonAdd);
        Intent toCamera = shadowOf(propose).getNextStartedActivity();
        // Nulling userMap matches the restarted process described above; no frame is registered
        // for the file written next.
        AppSingleton.getInstance(propose).userMap = null;
        File video = new File(propose.getFilesDir(), "recorded.mp4");
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        shadowOf(propose).receiveResult(toCamera, Activity.RESULT_OK,
                new Intent().putExtra(MyExoPlayerVideorActivity.VIDEO_PATH, video.getPath()));
        idle();

        Map<String, Object> user = get("users/" + me);
        Map<String, Object> videos = (Map<String, Object>) user.get("user_videos");
        // The fallback thumbnail is the profile's own image_ref.
        assertEquals(paul.get("image_ref"), ((Map<String, Object>) videos.get("video_presentation")).get("tumbnail_ref"));
        assertEquals(3L, user.get("user_nb_click_loves"));
        assertTrue(propose.isFinishing());
    }

    private static byte[] stored(String ref) {
        // Downloads at most 1 << 20 = 1048576 bytes; idle lets the Task complete, because
        // getResult throws on an unfinished Task.
        Task<byte[]> bytes = FirebaseStorage.getInstance("gs://YOUR_FIREBASE_STORAGE_BUCKET").getReference().child(ref).getBytes(1 << 20);
        idle();
        return bytes.getResult();
    }
}
