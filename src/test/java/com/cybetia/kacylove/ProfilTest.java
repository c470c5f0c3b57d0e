/*
 * Robolectric tests of ProfilActivity opened from Home's first card. Each test first calls
 * openAnnaFromHome, which signs in, seeds Anna's profile, photos and answer video, launches the
 * app and opens the profile from the intent Home started. main and toProfil keep that launch so a
 * profile result can be fed back to Home. The tests then check what the profile shows, the like
 * and Click'N'Love writes under users/<me>/user_actions and messages_groups, the report in
 * signalements, and the video download and player.
 */
package com.cybetia.kacylove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.cybetia.kacylove.ui.GeneralUI.Profil.ProfilActivity;
import com.cybetia.kacylove.ui.GeneralUI.Profil.SignalerActivity;
import com.cybetia.kacylove.ui.GeneralUI.videos.MyExoPlayerVideorActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A profile opened from a Home card: photos, interests, videos; like, Click'N'Love, report; watching a video. */
public class ProfilTest extends RobolectricApp {

    /**
     * Set by openAnnaFromHome; each test must call it before using these fields.
     */
    private String me;
    private Activity main;
    private Intent toProfil;

    /** Anna on Home (and in users/) with interests, two checked photos of three and a checked answer video. */
    private ProfilActivity openAnnaFromHome() throws Exception {
        me = signIn("paul");
        put("users/" + me, profile(me, "Paul", "m", 30));
        Map<String, Object> anna = profile("anna", "Anna", "f", 28);
        Map<String, Object> interests = new HashMap<>();
        interests.put("interet_jazz", true);
        interests.put("interet_football", true);
        // interet_cinema is false, so only the two true interests should become tags.
        interests.put("interet_cinema", false);
        anna.put("user_centres_interets", interests);
        Map<String, Object> video = new HashMap<>();
        video.put("video_id", "video_q1");
        video.put("question", "Ton plat préféré ?");
        video.put("video_ref", "users/anna/videos/video_q1.mp4");
        video.put("tumbnail_ref", "users/anna/videos/q1.jpg");
        video.put("video_validate", true);
        ((Map<String, Object>) anna.get("user_videos")).put("video_q1", video);
        put("users/anna", anna);
        put("visites_users/anna", anna);
        for (int i = 0; i < 3; i++) {
            Map<String, Object> image = new HashMap<>();
            image.put("user_id", "anna");
            image.put("image_ref", "images/users/anna/p" + i + ".jpg");
            // Only p0 and p1 are validated, which is why two of the three photos are expected in
            // llImages.
            image.put("image_validate", i < 2);
            put("images/p" + i, image);
        }
        main = launch();
        // Anna is the only other seeded user and the first Home card; the intent it starts is kept
        // in toProfil for feeding results back.
        item((RecyclerView) main.findViewById(R.id.recycler_view), 0).performClick();
        toProfil = shadowOf(main).getNextStartedActivity();
        return open(ProfilActivity.class, toProfil);
    }

    @Test
    public void profileShowsPhotosInterestsAndVideosThenLike() throws Exception {
        ProfilActivity profil = openAnnaFromHome();

        assertEquals("Anna, 28", ((TextView) profil.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(2, ((ViewGroup) profil.findViewById(R.id.llImages)).getChildCount());
        ViewGroup tags = profil.findViewById(R.id.tagcontainerLayout);
        assertEquals(2, tags.getChildCount());
        // Football comes before Jazz, an order the seeded HashMap does not give, so the tags must
        // be ordered by the activity.
        assertEquals("Football", ((TextView) tags.getChildAt(0)).getText().toString());
        assertEquals("Jazz", ((TextView) tags.getChildAt(1)).getText().toString());
        ViewGroup videos = profil.findViewById(R.id.llVideos);
        assertEquals(1, videos.getChildCount());
        assertEquals("Ton plat préféré ?", ((TextView) videos.getChildAt(0).findViewById(R.id.tvtitle)).getText().toString());

        profil.findViewById(R.id.button_favoris).performClick();
        idle();

        // A like sets the result code VALUE_LIKE and writes action_type_like under my
        // user_actions.
        assertEquals(ProfilActivity.VALUE_LIKE, shadowOf(profil).getResultCode());
        assertEquals("action_type_like", get("users/" + me + "/user_actions/anna").get("action_type"));
        // Feeding that result back to Home removes Anna's card, which leaves the adapter empty.
        shadowOf(main).receiveResult(toProfil, shadowOf(profil).getResultCode(), shadowOf(profil).getResultIntent());
        idle();
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void reportThenClickNLoveProfile() throws Exception {
        ProfilActivity profil = openAnnaFromHome();

        ArrayList<View> report = new ArrayList<>();
        // The report control is found by its visible text.
        profil.getWindow().getDecorView().findViewsWithText(report, "Signaler ce profil", View.FIND_VIEWS_WITH_TEXT);
        report.get(0).performClick();
        SignalerActivity signaler = (SignalerActivity) next(profil);
        ((EditText) signaler.findViewById(R.id.editTextSignalement)).setText("Faux profil");
        signaler.findViewById(R.id.buttonEnvoyer).performClick();
        idle();

        // Reads the whole collection and takes its first document, which works because only this
        // one report is written.
        Task<QuerySnapshot> reports = FirebaseFirestore.getInstance().collection("signalements").get();
        idle();
        Map<String, Object> sent = reports.getResult().iterator().next().getData();
        assertEquals("anna", sent.get("signalement_user_dest"));
        assertEquals(me, sent.get("signalement_user_src"));
        assertEquals("Faux profil", sent.get("signalement_description"));
        assertTrue(signaler.isFinishing());

        profil.findViewById(R.id.button_click_love).performClick();
        idle();

        assertEquals(ProfilActivity.VALUE_CLICK_LOVE, shadowOf(profil).getResultCode());
        assertEquals("action_type_clicknlove", get("users/" + me + "/user_actions/anna").get("action_type"));
        // discussion_click_n_love must hold exactly me → true after the Click'N'Love.
        assertEquals(Collections.singletonMap(me, true), get("messages_groups/" + MyFirestore.disucussionId(me, "anna")).get("discussion_click_n_love"));
    }

    @Test
    public void videoCellDownloadsAndPlaysTheVideo() throws Exception {
        ProfilActivity profil = openAnnaFromHome();
        byte[] mp4 = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        // The bytes are put at Anna's video_ref before the cell is clicked, so the download has
        // something to fetch.
        FirebaseStorage.getInstance("gs://YOUR_FIREBASE_STORAGE_BUCKET").getReference()
                .child("users/anna/videos/video_q1.mp4").putBytes(mp4);
        idle();

        ((ViewGroup) profil.findViewById(R.id.llVideos)).getChildAt(0).findViewById(R.id.rlVideo).performClick();
        idle();

        Intent play = shadowOf(profil).getNextStartedActivity();
        String path = play.getStringExtra(MyExoPlayerVideorActivity.VIDEO_PATH);
        // The local file handed to the player holds exactly the stored bytes.
        assertTrue(Arrays.equals(mp4, Files.readAllBytes(new File(path).toPath())));
        MyExoPlayerVideorActivity player = open(MyExoPlayerVideorActivity.class, play);
        // The player's VideoView is given that same local path.
        assertEquals(path, shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath());
    }
}
