package com.cybetia.kacylove;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.ui.LunchActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import io.realm.Realm;

/**
 * Base of the app's tests: a fresh process state for each test (the stand-ins and AppSingleton
 * keep theirs in statics, as a process does), and screens opened the way Android opens them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RobolectricApp {

    @Before
    public void freshProcess() throws Exception {
        setStatic(FirebaseFirestore.class, "instance", null);
        setStatic(Realm.class, "defaultInstance", null);
        setStatic(AppSingleton.class, "instance", null);
        ((Map<?, ?>) getStatic(FileProvider.class, "sCache")).clear();
        FirebaseAuth.getInstance().signOut();
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Starts the app from its launcher and follows the screens it opens; returns the last. */
    protected static Activity launch() throws Exception {
        return follow(open(new Intent(RuntimeEnvironment.getApplication(), LunchActivity.class)));
    }

    /** Opens a screen as Android does: one that finishes in onCreate goes no further. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        idle();
        return controller.get();
    }

    protected static Activity open(Intent intent) throws Exception {
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Opens the screen the given one started last, which must exist. */
    protected static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started by " + from.getClass().getSimpleName(), intent);
        return open(intent);
    }

    /** Follows every screen of the app started from the given one, in turn. */
    protected static Activity follow(Activity screen) throws Exception {
        Intent intent;
        while ((intent = shadowOf(screen).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                continue;   // a system screen, such as the permission request
            }
            screen = open(intent);
        }
        return screen;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through the Auth stand-in with a Facebook token; returns the uid. */
    protected static String signIn(String token) {
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential(token));
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * A complete profile as sign-up writes it (users/<uid>), with its photos checked and its
     * presentation video, so that no gate screen opens.
     */
    protected static Map<String, Object> profile(String uid, String firstName, String sex, int age) {
        Map<String, Object> user = new HashMap<>();
        user.put("user_id", uid);
        user.put("first_name", firstName);
        user.put("sex", sex);
        user.put("search_mal", !"m".equals(sex));
        user.put("search_femal", "m".equals(sex));
        user.put("birthdate_seconds", new Date().getTime() / 1000 - age * 365L * 24 * 60 * 60 - 86400);
        user.put("user_tranche_age", AppSingleton.getTrancheAge(age, 0));
        user.put("country", "France");
        user.put("city", "Paris");
        user.put("city_code", "France_Paris");
        user.put("user_latitude", 48.85);
        user.put("user_longitude", 2.35);
        user.put("user_actif", true);
        user.put("user_forbiden", false);
        user.put("image_validate", true);
        user.put("image_ref", "images/users/" + uid + "/" + uid + ".jpg");
        user.put("image_verification_ref", "images/users/" + uid + "/verif_" + uid + ".jpg");
        user.put("timestamp_connexion", Timestamp.now());
        user.put("user_create_time", new Date().getTime() / 1000);
        Map<String, Object> video = new HashMap<>();
        video.put("video_id", "video_presentation");
        video.put("video_validate", true);
        video.put("video_ref", "users/" + uid + "/videos/video_presentation.mp4");
        video.put("tumbnail_ref", "users/" + uid + "/videos/thumb.jpg");
        Map<String, Object> videos = new HashMap<>();
        videos.put("video_presentation", video);
        user.put("user_videos", videos);
        return user;
    }

    /**
     * Stores the given profile (users/ and visites_users/), launches the app for its signed-in
     * user and opens the Account tab; returns MainActivity.
     */
    protected static MainActivity accountTab(Map<String, Object> user) throws Exception {
        put("users/" + user.get("user_id"), user);
        put("visites_users/" + user.get("user_id"), user);
        MainActivity main = (MainActivity) launch();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_notifications);
        idle();
        return main;
    }

    /** Writes a document through the Firestore stand-in. */
    protected static void put(String path, Map<String, Object> data) {
        FirebaseFirestore.getInstance().document(path).set(data);
        idle();
    }

    /** Reads a document through the Firestore stand-in; null when it does not exist. */
    protected static Map<String, Object> get(String path) {
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().document(path).get();
        idle();
        return task.getResult().getData();
    }

    /** Lays out a list at its size, scrolled to the position, and returns the item view shown there. */
    protected static View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Lays a list out on a large area, so that all its rows are bound (Robolectric's legacy
     * graphics measure text at one pixel a letter, which leaves the wrap_content rows tiny), then
     * again once the profiles it asked for have arrived.
     */
    protected static RecyclerView laidOut(RecyclerView list) {
        for (int i = 0; i < 2; i++) {
            list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 2000, 4000);
            idle();
        }
        return list;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static void click(View parent, int id) {
        assertTrue(parent.findViewById(id).performClick());
        idle();
    }

    protected static void click(Activity screen, int id) {
        click(screen.getWindow().getDecorView(), id);
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last. */
    protected static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    protected static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
