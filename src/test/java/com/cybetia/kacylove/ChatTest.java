/*
 * Robolectric tests of ChatActivity between a signed-in Lea and a seeded partner b1. They cover
 * sending text, a gallery photo, press-and-hold voice recording, playing a received voice message,
 * the options menu, and leaving the screen. openChat seeds both users, the discussion document
 * and, if asked, an audio message with its Storage object, then opens the chat as the Messages tab
 * would. Assertions read back Firestore documents through documents, Storage files through stored,
 * toasts and laid-out rows. openChat sets me and discussion, which message and the asserts then
 * use, so every test calls it first.
 */
package com.cybetia.kacylove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.ui.GeneralUI.Profil.ProfilActivity;
import com.cybetia.kacylove.ui.Tabbar.messages.ChatActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;

public class ChatTest extends RobolectricApp {

    private static final String BUCKET = "gs://YOUR_FIREBASE_STORAGE_BUCKET";

    private String me;
    /**
     * Discussion id built by openChat from both uids, and used in every document path below.
     */
    private String discussion;

    @Test
    public void sendTextMessage() throws Exception {
        ChatActivity chat = openChat();
        assertEquals("Bruno", ((TextView) chat.findViewById(R.id.tvName)).getText().toString());

        ((EditText) chat.findViewById(R.id.editText1)).setText("Bonsoir Bruno");
        chat.findViewById(R.id.buttonSend).performClick();
        // Idling lets the asynchronous writes for the message, the group and the notification
        // finish before they are read.
        idle();

        Map<String, Object> message = message("type_text");
        assertEquals(Arrays.asList("Bonsoir Bruno", me), Arrays.asList(message.get("text"), message.get("user_id")));
        assertEquals("Bonsoir Bruno", get("messages_groups/" + discussion).get("last_message"));
        // Taking element 0 assumes this send makes the only notification. It carries the chat
        // type, the sender's name as title, the text as body and b1 as recipient.
        Map<String, Object> notification = documents("notifications").get(0);
        assertEquals(Arrays.asList("type_chat", "Lea", "Bonsoir Bruno", "b1"), Arrays.asList(notification.get("notif_type"),
                notification.get("notifTitle"), notification.get("notifBody"), notification.get("notifDest")));
        // The sent text appears in the first laid-out row of the chat list.
        assertEquals("Bonsoir Bruno", text(laidOut((RecyclerView) chat.findViewById(R.id.recycler_view_chat)), R.id.tvText));
        // The input is cleared once the message is sent.
        assertEquals("", ((EditText) chat.findViewById(R.id.editText1)).getText().toString());
    }

    @Test
    public void sendPhotoFromGalleryAndTooShortVoiceMessage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ChatActivity chat = openChat();

        chat.findViewById(R.id.rlPhoto).performClick();
        // Item 1 of the photo-source dialog starts ACTION_PICK. The picked result is answered with
        // a 3-byte file from the cache dir.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = new File(chat.getCacheDir(), "picked.jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();

        String imageRef = (String) message("type_image").get("image_ref");
        assertTrue(imageRef.startsWith("discussions/" + discussion + "/"));
        assertTrue(stored(imageRef).isFile());
        // A photo sets last_message to an empty string, unlike a text message.
        assertEquals("", get("messages_groups/" + discussion).get("last_message"));

        // A press shorter than 1.2 s (the app times it with the wall clock) sends nothing.
        View record = chat.findViewById(R.id.rlRecord);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        assertEquals("Enregistrement trop court", ShadowToast.getTextOfLatestToast());
        // The single message is the photo, so the too-short recording added nothing.
        assertEquals(1, documents("messages_groups/" + discussion + "/messages").size());
    }

    @Test
    public void receivedVoiceMessageIsDownloadedAndPlayed() throws Exception {
        File sound = new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sons"), "voice1.m4a");
        // The media info must be keyed by the exact path the app plays from, files/sons/<name>,
        // and it declares a 4000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        ChatActivity chat = openChat("voice1.m4a");

        View row = laidOut((RecyclerView) chat.findViewById(R.id.recycler_view_chat)).getChildAt(0);
        // The file exists only because opening the chat downloaded the Storage object into
        // files/sons.
        assertTrue(sound.isFile());
        assertEquals(View.VISIBLE, row.findViewById(R.id.rlPlay).getVisibility());
        row.findViewById(R.id.rlPlay).performClick();
        // After 2 s of a 4000 ms clip, progress should be about half. The 40 to 60 window allows
        // for the timing of progress updates.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        int progress = ((ProgressBar) row.findViewById(R.id.progressBar)).getProgress();
        assertTrue("progress " + progress, progress >= 40 && progress <= 60);
    }

    @Test
    public void viewProfileBlockAndLeavingMarksRead() throws Exception {
        ChatActivity chat = openChat();

        chat.findViewById(R.id.rlOptions).performClick();
        // Item 0 of the options dialog opens the partner's profile with user_id b1. Item 1, below,
        // blocks after a confirmation.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(ProfilActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("b1", profile.getStringExtra("user_id"));

        chat.findViewById(R.id.rlOptions).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The confirmed block writes b1 into blocked_users, then shows a dialog saying so.
        assertEquals(Arrays.asList("b1"), get("messages_groups/" + discussion).get("blocked_users"));
        assertEquals("Utilisateur bloqué", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Taken in seconds just before the back tap, so the stored read time must fall between
        // this and the moment of the check.
        long before = new Date().getTime() / 1000;
        ((ViewGroup) chat.findViewById(R.id.ll_header)).getChildAt(0).performClick();
        // A missing key reads as 0, which fails the range check below.
        long marked = MyFunctions.getValue(chat, "last_time_" + discussion, 0L);
        assertTrue(chat.isFinishing());
        assertTrue(marked >= before && marked <= new Date().getTime() / 1000);
    }

    // A parent that takes the gesture (ACTION_CANCEL) ends the recording as a release does.
    @Test
    public void cancelledPressEndsTheRecording() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatActivity chat = openChat();
        ViewGroup screen = chat.findViewById(R.id.rl_gen);
        int views = screen.getChildCount();

        View record = chat.findViewById(R.id.rlRecord);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // A press adds exactly one view to rl_gen. The cancel must remove it and run the too-short
        // check, as a release does.
        assertEquals(views + 1, screen.getChildCount());   // the pulsing circle
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        idle();

        assertEquals(views, screen.getChildCount());
        assertEquals("Enregistrement trop court", ShadowToast.getTextOfLatestToast());
    }

    // A chat left and destroyed no longer follows the discussion.
    @Test
    public void leftChatStopsFollowingTheDiscussion() throws Exception {
        ChatActivity chat = openChat();
        ((ViewGroup) chat.findViewById(R.id.ll_header)).getChildAt(0).performClick();
        // Destroying the activity explicitly runs its teardown before the new messages are
        // written.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(chat);

        // Two messages from b1 written after the chat is gone; a live listener would pick them up.
        for (String id : new String[]{"m1", "m2"}) {
            Map<String, Object> text = new HashMap<>();
            text.put("type", "type_text");
            text.put("text", "Bonsoir");
            text.put("user_id", "b1");
            text.put("timestamp", Timestamp.now());
            put("messages_groups/" + discussion + "/messages/" + id, text);
        }

        // The adapter still holds one item, so neither write reached it.
        assertEquals(1, ((RecyclerView) chat.findViewById(R.id.recycler_view_chat)).getAdapter().getItemCount());
    }

    /**
     * Signs in as Lea, seeds Bruno (b1) and our discussion, with a voice message from him when a
     * sound name is given (the sound in Storage), and opens the chat as the Messages tab does.
     */
    private ChatActivity openChat(String... sound) {
        me = signIn("me-token");
        put("users/" + me, profile(me, "Lea", "f", 30));
        put("users/b1", profile("b1", "Bruno", "m", 31));
        // The greater uid comes first. For example, me = "a9" gives "b1_a9", and me = "c2" gives
        // "c2_b1".
        discussion = me.compareTo("b1") < 0 ? "b1_" + me : me + "_b1";
        Map<String, Object> group = new HashMap<>();
        group.put("users", new ArrayList<>(Arrays.asList(me, "b1")));
        group.put("timestamp", Timestamp.now());
        put("messages_groups/" + discussion, group);
        if (sound.length > 0) {
            String audioRef = "discussions/" + discussion + "/" + sound[0];
            Map<String, Object> voice = new HashMap<>();
            voice.put("type", "type_audio");
            voice.put("audio_ref", audioRef);
            voice.put("user_id", "b1");
            voice.put("timestamp", Timestamp.now());
            put("messages_groups/" + discussion + "/messages/m1", voice);
            // Two bytes are enough, because the test checks the download and playback, not the
            // content.
            FirebaseStorage.getInstance(BUCKET).getReference().child(audioRef).putBytes(new byte[]{5, 5});
        }
        // The chat is opened directly, without LunchActivity, so Realm has to be initialised here.
        Realm.init(RuntimeEnvironment.getApplication());   // as the launch screen does
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("user_id", "b1");
        return open(ChatActivity.class, intent);
    }

    /** The one message of that type in our discussion. */
    private Map<String, Object> message(String type) {
        List<Map<String, Object>> messages = new ArrayList<>();
        for (Map<String, Object> message : documents("messages_groups/" + discussion + "/messages")) {
            if (type.equals(message.get("type"))) {
                messages.add(message);
            }
        }
        // Fails unless exactly one message of that type exists.
        assertEquals(1, messages.size());
        return messages.get(0);
    }

    private static List<Map<String, Object>> documents(String collection) {
        Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection(collection).get();
        // get() only starts the query, and idling completes it before getResult reads it.
        idle();
        List<Map<String, Object>> documents = new ArrayList<>();
        // getResult throws if the query failed, which fails the calling test.
        for (QueryDocumentSnapshot document : task.getResult()) {
            documents.add(document.getData());
        }
        return documents;
    }

    /** The file of a Storage object. */
    private static File stored(String path) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "firebase-storage/" + BUCKET.substring(5) + "/" + path);
    }
}
