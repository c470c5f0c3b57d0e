/*
 * Robolectric tests of the Messages tab and of how AppSingleton splits discussions into lists.
 * Each test signs in and seeds Firestore documents under users/, visites_users/ and
 * messages_groups/ through the inherited put helper. It then either launches the app or drives
 * AppSingleton directly, and checks the lists that result. The field me holds the signed-in uid,
 * and it must be set before discussion, id or others run, because they use it to build document
 * ids and to read member lists. messagesTab is the shared fixture for the UI tests, while the
 * reload test seeds one discussion per sorting case.
 */
package com.cybetia.kacylove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.ui.GeneralUI.Profil.ProfilActivity;
import com.cybetia.kacylove.ui.Tabbar.messages.LikesRecusActivity;
import com.cybetia.kacylove.ui.Tabbar.messages.VisitesRecusActivity;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.realm.Realm;

public class MessagesTest extends RobolectricApp {

    /**
     * Uid returned by signIn, set at the start of each test either directly or through
     * messagesTab; discussion, id and others all read it, so it must be set before any of them is
     * called.
     */
    private String me;

    @Test
    public void messagesTabShowsDiscussionsCountersClickLovesAndPropositions() throws Exception {
        View tab = messagesTab();
        RecyclerView list = laidOut(tab.findViewById(R.id.recycler_view_chat));

        // One visit document (Victor's) is seeded, and Carl's discussion, liked only by him, is
        // the one like expected in the counter.
        assertEquals("1", text(list, R.id.tvNbVisites));
        assertEquals("1", text(list, R.id.tvNbLikes));
        assertTrue(texts(laidOut(list.findViewById(R.id.recycler_view_likes))).contains("Dan"));
        // Index 2 assumes exactly two rows sit above the first discussion in the laid-out chat
        // list; Bruno's last_message and display_match flag from messagesTab are what this row
        // shows, and imageNonLu must be visible for it.
        View discussion = list.getChildAt(2);
        assertEquals(Arrays.asList("Bruno", "A ce soir"), Arrays.asList(text(discussion, R.id.tvName), text(discussion, R.id.tvText)));
        assertEquals(View.VISIBLE, discussion.findViewById(R.id.imageNonLu).getVisibility());

        // Clicking the single proposition must start ProfilActivity with Paul's id.
        RecyclerView propositions = list.findViewById(R.id.recycler_view_propositions);
        assertEquals(1, propositions.getAdapter().getItemCount());
        propositions.getChildAt(0).performClick();
        assertProfileOpened((Activity) tab.getContext(), "Paul");
    }

    @Test
    public void likesAndVisitsReceivedListTheUsersAndOpenTheirProfiles() throws Exception {
        View tab = messagesTab();
        RecyclerView list = laidOut(tab.findViewById(R.id.recycler_view_chat));

        // Row 0 of the chat list is the entry to the visits screen; the tab's context is the host
        // activity from which that screen is started.
        list.getChildAt(0).performClick();
        Activity visits = next((Activity) tab.getContext());
        assertEquals(VisitesRecusActivity.class, visits.getClass());
        RecyclerView visitors = laidOut(visits.findViewById(R.id.recycler_view));
        assertEquals("Victor", text(visitors, R.id.tvName));
        visitors.getChildAt(0).performClick();
        assertProfileOpened(visits, "Victor");

        // The first cell of the likes strip opens LikesRecusActivity rather than a Click&Love
        // profile.
        laidOut(list.findViewById(R.id.recycler_view_likes)).getChildAt(0).performClick();
        Activity likes = next((Activity) tab.getContext());
        assertEquals(LikesRecusActivity.class, likes.getClass());
        RecyclerView likers = laidOut(likes.findViewById(R.id.recycler_view));
        assertEquals(1, likers.getChildCount());
        likers.getChildAt(0).performClick();
        assertProfileOpened(likes, "Carl");
    }

    // Two Click&Loves whose senders' profiles are gone (their visit cards remain) drop out, each its own.
    @Test
    public void clickLovesOfProfilesGoneDropOutOfTheStrip() throws Exception {
        // me must be set before discussion builds the document ids for Gus and Hal.
        me = signIn("me-token");
        for (String gone : new String[]{"Gus", "Hal"}) {
            // Each gets a discussion in which only he click-loved, and then his users/ document is
            // deleted while his visites_users/ document stays.
            discussion(gone, new String[]{}, new String[]{gone});
            FirebaseFirestore.getInstance().document("users/" + gone).delete();
        }
        View tab = messagesTab();
        // The chat list has to be laid out before its nested strip can be found and laid out in
        // turn.
        RecyclerView strip = laidOut(laidOut((RecyclerView) tab.findViewById(R.id.recycler_view_chat)).findViewById(R.id.recycler_view_likes));

        // Two items remain, the likes-screen entry cell and Dan; Gus and Hal add nothing to the
        // count.
        assertEquals(2, strip.getAdapter().getItemCount());
        assertTrue(texts(strip).contains("Dan"));
    }

    /**
     * One discussion is seeded per case. A like and a click in opposite directions make a
     * discussion, any like from the other side makes a received like, and a lone click from the
     * other side makes a Click&Love. A dislike by me, user_actif false in visites_users, or the
     * other user in blocked_users keeps a Click&Love out of every list.
     */
    @Test
    public void reloadDiscussionsSortsIntoDiscussionsLikesAndClickLoves() {
        me = signIn("me-token");
        put("users/" + me, profile(me, "Lea", "f", 30));
        discussion("clicked", new String[]{}, new String[]{"clicked"});
        discussion("clickedILiked", new String[]{me}, new String[]{"clickedILiked"});
        discussion("likedIClicked", new String[]{"likedIClicked"}, new String[]{me});
        discussion("liked", new String[]{"liked"}, new String[]{});
        discussion("clickedIDisliked", new String[]{}, new String[]{"clickedIDisliked"});
        Map<String, Object> dislike = new HashMap<>();
        dislike.put("user_id", "clickedIDisliked");
        dislike.put("action_type", "action_type_dislike");
        put("users/" + me + "/user_actions/clickedIDisliked", dislike);
        discussion("clickedInactive", new String[]{}, new String[]{"clickedInactive"});
        // The stored fields are read back, edited and written over the same path.
        Map<String, Object> inactive = get("visites_users/clickedInactive");
        inactive.put("user_actif", false);
        put("visites_users/clickedInactive", inactive);
        // discussion has already stored this group; it is written again under the same id with
        // blocked_users added.
        Map<String, Object> blocked = discussion("clickedBlocked", new String[]{}, new String[]{"clickedBlocked"});
        blocked.put("blocked_users", new ArrayList<>(Arrays.asList("clickedBlocked")));
        put("messages_groups/" + id("clickedBlocked"), blocked);

        // As the app does: Realm from the launch screen, the user's actions from the sign-in,
        // then MainActivity's reload.
        Realm.init(RuntimeEnvironment.getApplication());
        AppSingleton singleton = AppSingleton.getInstance(RuntimeEnvironment.getApplication());
        // The callback is left empty because the test waits with idle rather than on it.
        singleton.loadUserData(RuntimeEnvironment.getApplication(), new AppSingleton.LoadCallback() {
            @Override
            public void callBack(String error, boolean userExist) {
            }
        });
        idle();
        // This runs only after loadUserData has settled, so the dislike under user_actions is
        // already loaded when the lists are split.
        singleton.reloadDiscussions();
        idle();

        // Sets are compared, so the order of AppSingleton's lists does not matter.
        assertEquals(set("clickedILiked", "likedIClicked"), others(singleton.allDiscussions));
        assertEquals(set("likedIClicked", "liked"), others(singleton.allLikesRecus));
        assertEquals(set("clicked"), others(singleton.allClickAndLoves));
    }

    /**
     * Signs in, seeds a discussion (Bruno), a like (Carl), a Click&Love (Dan), a visit (Victor) and
     * a suggested profile (Paul, the only one in my city), starts the app and selects the Messages
     * tab; returns the tab's view.
     */
    private View messagesTab() throws Exception {
        me = signIn("me-token");
        put("users/" + me, profile(me, "Lea", "f", 30));
        put("visites_users/" + me, profile(me, "Lea", "f", 30));
        // Bruno's group is written a second time so that last_message and display_match_<me> are
        // added to the stored document.
        Map<String, Object> bruno = discussion("Bruno", new String[]{me}, new String[]{"Bruno"});
        bruno.put("last_message", "A ce soir");
        bruno.put("display_match_" + me, true);
        put("messages_groups/" + id("Bruno"), bruno);
        discussion("Carl", new String[]{"Carl"}, new String[]{});
        discussion("Dan", new String[]{}, new String[]{"Dan"});
        // Victor gets profiles but no discussion; the visit document written below makes him a
        // visitor.
        user("Victor", "Lyon");
        Map<String, Object> visit = new HashMap<>();
        visit.put("user_id", "Victor");
        visit.put("timestamp", Timestamp.now());
        put("users/" + me + "/visites_users/Victor", visit);
        user("Paul", "Paris");

        // A visitor counts once his profile is in the local store, which the first start fills.
        launch();
        // The second launch's activity is the one returned and clicked.
        Activity main = launch();
        // After this click, the fragment tagged "2" is taken as the Messages tab.
        main.findViewById(R.id.navigation_dashboard).performClick();
        idle();
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("2").getView();
    }

    /** users/name and visites_users/name (a man of 31 in the given city) and his photo in Storage. */
    private static void user(String name, String city) {
        // The profile's image_ref becomes the Storage path, so each seeded user has a one-byte
        // photo at the path his document names.
        Map<String, Object> user = profile(name, name, "m", 31);
        user.put("city", city);
        put("users/" + name, user);
        put("visites_users/" + name, user);
        FirebaseStorage.getInstance("gs://YOUR_FIREBASE_STORAGE_BUCKET").getReference()
                .child((String) user.get("image_ref")).putBytes(new byte[]{1});
    }

    /** A user (in Lyon) and my discussion with him, with who liked and who click-loved whom. */
    private Map<String, Object> discussion(String other, String[] likes, String[] clickLoves) {
        user(other, "Lyon");
        Map<String, Object> discussion = new HashMap<>();
        // users lists me first and then the other, whatever their sort order; others does not
        // depend on this order.
        discussion.put("users", new ArrayList<>(Arrays.asList(me, other)));
        discussion.put("discussion_likes", flags(likes));
        discussion.put("discussion_click_n_love", flags(clickLoves));
        discussion.put("timestamp", Timestamp.now());
        put("messages_groups/" + id(other), discussion);
        return discussion;
    }

    /**
     * Turns a uid array into uid→true entries, the shape of discussion_likes and
     * discussion_click_n_love; an empty array gives an empty map.
     */
    private static Map<String, Object> flags(String[] uids) {
        Map<String, Object> flags = new HashMap<>();
        for (String uid : uids) {
            flags.put(uid, true);
        }
        return flags;
    }

    private String id(String other) {
        // The greater uid goes first, then an underscore: with me "abc" and other "Bruno", 'a'
        // (97) > 'B' (66), so the result is "abc_Bruno". The comparison is case-sensitive.
        return me.compareTo(other) < 0 ? other + "_" + me : me + "_" + other;
    }

    private Set<String> others(List<Map<String, Object>> discussions) {
        Set<String> others = new HashSet<>();
        for (Map<String, Object> discussion : discussions) {
            List<?> users = (List<?>) discussion.get("users");
            // Takes the member that is not me; if neither member equals me, the first one is
            // added.
            others.add((String) (me.equals(users.get(0)) ? users.get(1) : users.get(0)));
        }
        return others;
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Depth-first collection of every TextView's text under view, the view itself included, in
     * child order.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static void assertProfileOpened(Activity from, String uid) {
        // getNextStartedActivity consumes the intent, so each started activity can be asserted
        // only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ProfilActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(uid, intent.getStringExtra("user_id"));
    }
}
