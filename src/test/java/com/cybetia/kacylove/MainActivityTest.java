/*
 * Checks the main screen and the screens around it for a signed-in user: the three tabs, the
 * discussions badge, the gate screens shown before the feed, a new profile photo, the city taken
 * from the location, and the match screen with its hand-off to chat. Data is seeded through
 * discussion, which writes the other user's profile and a messages_groups document with chosen
 * Click&Love and like flags. newMatch builds on it and leaves its match unshown. Results of
 * started screens are returned with receiveResult, as the system would on return.
 */
package com.cybetia.kacylove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.cybetia.kacylove.ui.GeneralUI.ForcePhotoProfilActivity;
import com.cybetia.kacylove.ui.GeneralUI.ForcePhotoVerficationActivity;
import com.cybetia.kacylove.ui.GeneralUI.MatchActivity;
import com.cybetia.kacylove.ui.GeneralUI.ProposeVideoActivity;
import com.cybetia.kacylove.ui.LunchActivity;
import com.cybetia.kacylove.ui.Tabbar.messages.ChatActivity;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class MainActivityTest extends RobolectricApp {

    @Test
    @Config(qualifiers = "w400dp-h1600dp")   // tall enough to lay out the discussion row
    public void threeTabs() throws Exception {
        // discussion gives the other user a card showing his id as first name and age 32.
        String me = signIn("me");
        put("users/" + me, profile(me, "Alice", "f", 30));
        String id = discussion(me, "Ben", Timestamp.now(), "Ben", me);   // a profile and a discussion
        Map<String, Object> chat = get("messages_groups/" + id);
        // The last message gives the second tab's row a text to find.
        chat.put("last_message", "Salut Alice");
        put("messages_groups/" + id, chat);
        FragmentActivity main = (FragmentActivity) launch();
        BottomNavigationView tabs = main.findViewById(R.id.nav_view);
        assertShown(main, "1", "Ben, 32");

        tabs.setSelectedItemId(R.id.navigation_dashboard);
        idle();
        assertShown(main, "2", "Salut Alice");

        tabs.setSelectedItemId(R.id.navigation_notifications);
        idle();
        // The third tab shows the signed-in user's own name and age.
        assertShown(main, "3", "Alice, 30");
    }

    // Unread discussions (later than their last_time_<id>) plus unanswered Click&Loves.
    @Test
    public void badgeCountsUnreadDiscussionsAndClickAndLoves() throws Exception {
        String me = signIn("me");
        put("users/" + me, profile(me, "Alice", "f", 30));
        // The discussions are dated 1700000000 s. A stored last_time of 1699999999 is one second
        // earlier, so that discussion is unread, while an equal last_time counts as read: only a
        // strictly later discussion counts.
        Timestamp at = new Timestamp(1700000000L, 0);
        String unread = discussion(me, "bob", at, "bob", me);
        String read = discussion(me, "carl", at, "carl", me);
        discussion(me, "dan", at, "dan", null);     // a Click&Love not answered
        discussion(me, "eric", at, null, "eric");   // a like received: not counted
        Context app = RuntimeEnvironment.getApplication();
        MyFunctions.setObjectSharedPreferences(app, "last_time_" + unread, 1699999999L);
        MyFunctions.setObjectSharedPreferences(app, "last_time_" + read, 1700000000L);

        Activity main = launch();

        BadgeDrawable badge = ((BottomNavigationView) main.findViewById(R.id.nav_view)).getBadge(R.id.navigation_dashboard);
        assertTrue(badge.isVisible());
        // Two: the unread discussion and the Click&Love nobody answered. The read discussion and
        // the received like add nothing.
        assertEquals(2, badge.getNumber());
    }

    // A restart loads the user's own actions before MainActivity opens: a disliked profile's
    // Click&Love no longer counts.
    @Test
    public void startLoadsTheUsersOwnActions() throws Exception {
        String me = signIn("me");
        put("users/" + me, profile(me, "Alice", "f", 30));
        discussion(me, "dan", Timestamp.now(), "dan", null);
        Map<String, Object> dislike = new HashMap<>();
        dislike.put("user_id", "dan");
        dislike.put("action_type", "action_type_dislike");
        put("users/" + me + "/user_actions/dan", dislike);

        // Only the launch screen is opened here, so userActions is checked before the main screen
        // exists.
        Activity lunch = open(new Intent(RuntimeEnvironment.getApplication(), LunchActivity.class));
        Map<?, ?> action = (Map<?, ?>) AppSingleton.getInstance(lunch).userActions.get("dan");
        assertEquals("action_type_dislike", action.get("action_type"));
        Activity main = follow(lunch);

        // On its own, the unanswered Click&Love would show the badge, as in the badge test; the
        // dislike of its sender keeps it hidden.
        assertFalse(((BottomNavigationView) main.findViewById(R.id.nav_view)).getBadge(R.id.navigation_dashboard).isVisible());
    }

    // Hidden by an admin first, then no verification photo, then no presentation video.
    @Test
    public void gateScreensInOrder() throws Exception {
        // Each case lacks what the later gates check, so the screen reached shows the order:
        // admin_hiden outranks a missing verification photo, and that outranks a missing video.
        Map<String, Object> hidden = profile(signIn("hidden"), "Hana", "f", 30);
        hidden.put("admin_hiden", true);
        hidden.remove("image_verification_ref");
        hidden.remove("user_videos");
        assertEquals(ForcePhotoProfilActivity.class, launchAs(hidden).getClass());

        freshProcess();
        Map<String, Object> unverified = profile(signIn("unverified"), "Ugo", "m", 30);
        unverified.put("admin_hiden", false);
        unverified.remove("image_verification_ref");
        unverified.remove("user_videos");
        assertEquals(ForcePhotoVerficationActivity.class, launchAs(unverified).getClass());

        freshProcess();
        Map<String, Object> noVideo = profile(signIn("novideo"), "Nina", "f", 30);
        // A user_videos map whose only question holds an empty map counts as no video.
        noVideo.put("user_videos", Collections.singletonMap("question_1", new HashMap<>()));
        assertEquals(ProposeVideoActivity.class, launchAs(noVideo).getClass());
    }

    @Test
    public void hiddenProfileTakesANewPhoto() throws Exception {
        Map<String, Object> user = profile(signIn("me"), "Alice", "f", 30);
        user.put("admin_hiden", true);
        Activity force = launchAs(user);
        assertEquals(ForcePhotoProfilActivity.class, force.getClass());
        // Grants the camera permission and registers an activity for ACTION_IMAGE_CAPTURE, so the
        // capture Intent resolves.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(force.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        clickText(force, R.string.force_photo_profil_button);
        Intent capture = shadowOf(force).getNextStartedActivity();
        // the camera writes the photo into the file the app made for it
        OutputStream out = new FileOutputStream(force.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0]);
        // listFiles()[0] relies on the pictures directory holding only the file the app created.
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The result carries no data Intent: the photo exists only in the file.
        shadowOf(force).receiveResult(capture, Activity.RESULT_OK, null);
        idle();

        Map<String, Object> saved = get("users/" + user.get("user_id"));
        // After the photo, the profile is no longer hidden, the new photo awaits validation, and
        // the screen closes.
        assertEquals(false, saved.get("admin_hiden"));
        assertEquals(false, saved.get("image_validate"));
        assertTrue(force.isFinishing());
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void cityFollowsTheDeviceLocation() throws Exception {
        String me = signIn("me");
        put("users/" + me, profile(me, "Alice", "f", 30));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity main = launch();
        // The geocoder is placed after launch and before the fix, so the lookup the fix triggers
        // answers with this place.
        DeviceGeocoder.placeAt("Abidjan", "Côte d'Ivoire");

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(5.36);
        fix.setLongitude(-4.01);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation delivers the fix to the registered listeners, and idle lets the
        // geocoding and the store write complete.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();

        Map<String, Object> user = get("users/" + me);
        assertEquals("Abidjan", user.get("city"));
        // The stored country drops the accent the geocoder gave, and city_code joins country and
        // city with an underscore: Cote d'Ivoire_Abidjan.
        assertEquals("Cote d'Ivoire", user.get("country"));
        assertEquals("Cote d'Ivoire_Abidjan", user.get("city_code"));
        assertEquals(5.36, (Double) user.get("user_latitude"), 1e-9);
        assertEquals(-4.01, (Double) user.get("user_longitude"), 1e-9);
        // The in-memory user map is updated as well as the stored document.
        assertEquals("Abidjan", AppSingleton.getInstance(main).userMap.get("city"));
    }

    @Test
    public void newMatchShowsMatchThenChat() throws Exception {
        String me = signIn("me");
        put("users/" + me, profile(me, "Alice", "f", 30));
        String id = newMatch(me, "bob");

        // The launch screen leads to main, whose first started screen is the match for the one
        // unshown match.
        Activity main = next(open(new Intent(RuntimeEnvironment.getApplication(), LunchActivity.class)));
        Intent toMatch = shadowOf(main).getNextStartedActivity();
        assertEquals(MatchActivity.class.getName(), toMatch.getComponent().getClassName());
        assertEquals("bob", toMatch.getStringExtra("user_id"));
        Activity match = open(toMatch);
        // Opening the match screen marks it as shown for the signed-in user.
        assertEquals(true, get("messages_groups/" + id).get("display_match_" + me));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));   // the match animation
        clickText(match, R.string.match_envoyer_message);
        // Sending a message closes the match screen with RESULT_OK, and main, given that result,
        // opens the chat with the same user id.
        assertEquals(Activity.RESULT_OK, shadowOf(match).getResultCode());
        shadowOf(main).receiveResult(toMatch, Activity.RESULT_OK, shadowOf(match).getResultIntent());
        Intent toChat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), toChat.getComponent().getClassName());
        assertEquals("bob", toChat.getStringExtra("user_id"));
    }

    // The other account is deleted between the match and its screen: the screen still shows.
    @Test
    public void matchWithProfileGoneMeanwhileStillShows() throws Exception {
        String me = signIn("me");
        put("users/" + me, profile(me, "Alice", "f", 30));
        newMatch(me, "bob");

        Activity main = next(open(new Intent(RuntimeEnvironment.getApplication(), LunchActivity.class)));
        // The delete falls after main has queued the match screen and before that screen opens and
        // loads the other profile.
        FirebaseFirestore.getInstance().document("users/bob").delete();
        Activity match = open(shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));   // the match animation

        // The screen still shows the signed-in user's own first name and stays open.
        assertEquals("Alice", text(match, R.id.tvName2));
        assertFalse(match.isFinishing());
    }

    // Profiles that load late queue their discussions again: a match already shown is dropped.
    @Test
    public void twoMatchesShowOneAfterTheOther() throws Exception {
        String me = signIn("me");
        put("users/" + me, profile(me, "Alice", "f", 30));
        newMatch(me, "gil");
        newMatch(me, "hugo");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Intent toMain = shadowOf(open(new Intent(RuntimeEnvironment.getApplication(), LunchActivity.class))).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        idle();
        // Main is paused while the first match screen is on top and resumed after later dismisses
        // it, as on a real return.
        Intent first = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        Activity match = open(first);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));   // the match animation
        clickText(match, R.string.match_plus_tard);
        main.resume();
        idle();

        // The resume starts the second match. The ids are compared as a set because which match
        // comes first is not fixed.
        Intent second = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MatchActivity.class.getName(), second.getComponent().getClassName());
        assertEquals(new HashSet<>(Arrays.asList("gil", "hugo")),
                new HashSet<>(Arrays.asList(first.getStringExtra("user_id"), second.getStringExtra("user_id"))));
    }

    /**
     * Clicks the first view whose text contains the resource string; with none, get(0) throws
     * IndexOutOfBoundsException.
     */
    private static void clickText(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    private static Activity launchAs(Map<String, Object> user) throws Exception {
        // The map is stored under its own user_id before launch, so start-up reads this profile.
        put("users/" + user.get("user_id"), user);
        return launch();
    }

    /** Only the tab's fragment is shown, and it shows the text. */
    private static void assertShown(FragmentActivity main, String shownTag, String text) {
        // All three tags must resolve, or isHidden throws NullPointerException; only shownTag may
        // be visible.
        for (String tag : new String[]{"1", "2", "3"}) {
            Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
            assertEquals("tab " + tag, tag.equals(shownTag), !fragment.isHidden());
        }
        ArrayList<View> found = new ArrayList<>();
        main.getSupportFragmentManager().findFragmentByTag(shownTag).getView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches contained text without regard to case, so exactly one hit also
        // rules out the text showing on two rows.
        assertEquals(text, 1, found.size());
    }

    /**
     * messages_groups/<id> between me and other, with the Click&Love and the like of the given
     * users (null for none), its match already shown; other's profile is in visites_users.
     */
    /** A match (my like answering the other's Click&Love) whose screen has not been shown yet. */
    private static String newMatch(String me, String other) {
        // The other user sends the Click&Love and the signed-in user likes, which makes a match.
        // Only the display flag is then removed and the document rewritten.
        String id = discussion(me, other, Timestamp.now(), other, me);
        Map<String, Object> disc = get("messages_groups/" + id);
        disc.remove("display_match_" + me);
        put("messages_groups/" + id, disc);
        return id;
    }

    private static String discussion(String me, String other, Timestamp at, String clickAndLove, String like) {
        put("users/" + other, profile(other, other, "m", 32));
        // visites_users gets the map read back from users, so both paths hold the same fields.
        put("visites_users/" + other, get("users/" + other));
        Map<String, Object> disc = new HashMap<>();
        // The other user is listed first. The id comes from disucussionId(me, other), the key the
        // tests read back.
        disc.put("users", Arrays.asList(other, me));
        disc.put("timestamp", at);
        if (clickAndLove != null) {
            disc.put("discussion_click_n_love", Collections.singletonMap(clickAndLove, true));
        }
        if (like != null) {
            disc.put("discussion_likes", Collections.singletonMap(like, true));
        }
        // Marked as shown for me by default, so only newMatch leaves a match screen pending.
        disc.put("display_match_" + me, true);
        String id = MyFirestore.disucussionId(me, other);
        put("messages_groups/" + id, disc);
        return id;
    }
}
