/*
 * Drives the home screen under Robolectric against a seeded store. Each test writes the signed-in
 * user under users, writes candidates under visites_users, launches the app, and then checks the
 * feed RecyclerView and the documents that card actions write back. The user's own document holds
 * the searcher's profile, subscription end, Click'N'Love stock and credits. The buyClickLove test
 * calls one app singleton repeatedly, so each call sees the userMap the previous call changed.
 */
package com.cybetia.kacylove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.cybetia.kacylove.ui.GeneralUI.Profil.ProfilActivity;
import com.cybetia.kacylove.ui.LunchActivity;
import com.cybetia.kacylove.ui.Tabbar.MonCompte.EditProfil.EditMesInfosActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

/** The Home feed: which profiles it ranks, the card actions, the prompt cards, and the Click'N'Love gate. */
public class HomeFeedTest extends RobolectricApp {

    @Test
    public void feedShowsMatchingProfilesBestRankedFirst() throws Exception {
        String me = signIn("paul");
        put("users/" + me, profile(me, "Paul", "m", 30));
        // Each candidate below differs from the base profile in one field: city with coordinates,
        // country, gender with searched gender, searched gender alone, or age. Only two of the six
        // remain, so each of the other four changes must exclude its profile.
        Map<String, Object> far = profile("alice", "Alice", "f", 28);
        far.put("city", "Lyon");
        far.put("user_latitude", 45.76);
        far.put("user_longitude", 4.83);
        put("visites_users/alice", far);
        put("visites_users/zoe", profile("zoe", "Zoe", "f", 28));
        Map<String, Object> abroad = profile("bea", "Bea", "f", 28);
        abroad.put("country", "Belgique");
        put("visites_users/bea", abroad);
        Map<String, Object> man = profile("max", "Max", "m", 28);
        man.put("search_mal", true);
        put("visites_users/max", man);
        Map<String, Object> womenOnly = profile("lou", "Lou", "f", 28);
        womenOnly.put("search_mal", false);
        womenOnly.put("search_femal", true);
        put("visites_users/lou", womenOnly);
        put("visites_users/eve", profile("eve", "Eve", "f", 50));

        RecyclerView feed = launch().findViewById(R.id.recycler_view);

        assertEquals(2, feed.getAdapter().getItemCount());
        // The profile moved to another city and coordinates ranks below the otherwise identical
        // base profile.
        assertEquals("Zoe, 28", text(item(feed, 0), R.id.tv1));
        assertEquals("Alice, 28", text(item(feed, 1), R.id.tv1));
    }

    @Test
    public void dislikeLikeAndClickNLoveOnCards() throws Exception {
        String me = signIn("paul");
        put("users/" + me, profile(me, "Paul", "m", 30));
        // The notes 3, 2 and 1 order the cards. Every click below hits index 0, which after each
        // removal holds the next-highest note, so dislike, like and Click'N'Love land on notes 3,
        // 2 and 1 in that order.
        put("visites_users/anna", candidate("anna", "Anna", 3));
        put("visites_users/lea", candidate("lea", "Lea", 2));
        put("visites_users/zoe", candidate("zoe", "Zoe", 1));
        RecyclerView feed = launch().findViewById(R.id.recycler_view);

        click(item(feed, 0), R.id.button_close);
        click(item(feed, 0), R.id.button_favoris);
        click(item(feed, 0), R.id.button_click_love);

        // All three actions remove their card. The dislike writes no discussion, while the like
        // and the Click'N'Love each write a messages_groups document under the pair id that holds
        // only the signed-in user's flag.
        assertEquals(0, feed.getAdapter().getItemCount());
        assertEquals("action_type_dislike", get("users/" + me + "/user_actions/anna").get("action_type"));
        assertEquals(1L, get("visites_users/anna").get("nb_dislikes"));
        assertNull(get("messages_groups/" + MyFirestore.disucussionId(me, "anna")));
        assertEquals("action_type_like", get("users/" + me + "/user_actions/lea").get("action_type"));
        assertEquals(1L, get("visites_users/lea").get("nb_likes"));
        assertEquals(Collections.singletonMap(me, true), get("messages_groups/" + MyFirestore.disucussionId(me, "lea")).get("discussion_likes"));
        assertEquals("action_type_clicknlove", get("users/" + me + "/user_actions/zoe").get("action_type"));
        assertEquals(Collections.singletonMap(me, true), get("messages_groups/" + MyFirestore.disucussionId(me, "zoe")).get("discussion_click_n_love"));
    }

    // A profile opened from its card's video thumbnail and liked there leaves the feed, not another.
    @Test
    public void likeFromAProfileOpenedByItsVideo() throws Exception {
        String me = signIn("paul");
        put("users/" + me, profile(me, "Paul", "m", 30));
        put("visites_users/anna", candidate("anna", "Anna", 3));
        put("visites_users/lea", candidate("lea", "Lea", 2));
        put("users/lea", candidate("lea", "Lea", 2));   // the profile screen reads it
        Activity main = launch();
        RecyclerView feed = main.findViewById(R.id.recycler_view);

        // Index 1 is the note-2 card, since note 3 sorts first. Its video thumbnail opens the
        // profile screen rather than acting on the card.
        click(item(feed, 1), R.id.rlVideo);
        Intent toProfil = shadowOf(main).getNextStartedActivity();
        ProfilActivity profil = open(ProfilActivity.class, toProfil);
        click(profil, R.id.button_favoris);
        // The profile screen's result is handed back by hand, as the system would on return, and
        // it must remove that card and leave only the note-3 profile.
        shadowOf(main).receiveResult(toProfil, shadowOf(profil).getResultCode(), shadowOf(profil).getResultIntent());
        idle();

        assertEquals(1, feed.getAdapter().getItemCount());
        assertEquals("Anna, 28", text(item(feed, 0), R.id.tv1));
    }

    @Test
    public void promptCardsEveryTenProfilesAndLater() throws Exception {
        String me = signIn("paul");
        Map<String, Object> user = profile(me, "Paul", "m", 30);
        user.put("user_mes_infos", Collections.singletonMap(EditMesInfosActivity.info_cat_Silhouette, "sportive"));
        put("users/" + me, user);
        for (int i = 0; i < 31; i++) {
            put("visites_users/u" + i, profile("u" + i, "U" + i, "f", 28));
        }
        RecyclerView feed = launch().findViewById(R.id.recycler_view);

        // 31 profiles: platinium before the 11th, add-video before the 21st, complete-profile before the 31st
        assertEquals(34, feed.getAdapter().getItemCount());
        // Index trace: profiles at 0-9 and a prompt at 10, profiles at 11-20 and a prompt at 21,
        // profiles at 22-31 and a prompt at 32, then the 31st profile at 33, which makes 34 items.
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.home_platinium_button), text(item(feed, 10), R.id.button1));
        assertEquals(context.getString(R.string.home_add_video_button), text(item(feed, 21), R.id.button1));
        assertEquals(context.getString(R.string.home_complete_button), text(item(feed, 32), R.id.button1));

        // The later button removes only its own prompt, so the count drops by one and the next
        // profile shifts into index 10.
        click(item(feed, 10), R.id.buttonPlusTard);

        assertEquals(33, feed.getAdapter().getItemCount());
        assertNull(item(feed, 10).findViewById(R.id.button1));   // a profile card now
    }

    @Test
    public void buyClickLoveSubscriptionThenStockThenCreditsThenDailyQuota() throws Exception {
        String me = signIn("paul");
        Map<String, Object> user = profile(me, "Paul", "m", 30);
        // Times are in seconds, so the subscription ends one hour from now.
        long now = new Date().getTime() / 1000;
        user.put("user_subscription_end", now + 3600);
        user.put("user_nb_click_loves", 1L);
        user.put("user_credits", 60L);
        put("users/" + me, user);
        Context context = launch();
        AppSingleton app = AppSingleton.getInstance(context);

        // While the subscription runs, the grant (1) leaves the stock of one untouched.
        assertEquals(1, app.buyClickLove(context));
        assertEquals(1L, app.userMap.get("user_nb_click_loves"));

        app.userMap.put("user_subscription_end", now - 1);   // the subscription has ended
        // Once the subscription has ended, the stock pays: the call returns 1 and the stored stock
        // goes from 1 to 0.
        assertEquals(1, app.buyClickLove(context));
        idle();
        assertEquals(0L, get("users/" + me).get("user_nb_click_loves"));

        // With stock 0 and 60 credits, the call returns 0 and asks to buy a pack. Confirming
        // stores 5 Click'N'Loves and 60 - 50 = 10 credits.
        assertEquals(0, app.buyClickLove(context));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Obtenir 5 click&love pour 50 crédits?", shadowOf(popup).getMessage());
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(5L, get("users/" + me).get("user_nb_click_loves"));
        assertEquals(10L, get("users/" + me).get("user_credits"));

        app.userMap.put("user_nb_click_loves", 0L);   // the five spent, 10 credits left
        // With 10 credits, fewer than a pack costs, the call still returns 0 but asks to convert
        // credits instead.
        assertEquals(0, app.buyClickLove(context));
        assertEquals("Convertissez vos credits en Click&Love?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        app.userMap.put("user_credits", 9L);   // too few credits: the free Click'N'Loves of the day
        // At 9 credits the calls fall back to the daily allowance: three return 1 and the fourth
        // returns -1.
        assertEquals(1, app.buyClickLove(context));
        assertEquals(1, app.buyClickLove(context));
        assertEquals(1, app.buyClickLove(context));
        assertEquals(-1, app.buyClickLove(context));
    }

    // The video query refreshes a cached profile whose video the server validated since.
    @Test
    public void videoValidatedLaterShowsInTheVideoStrip() throws Exception {
        String me = signIn("paul");
        put("users/" + me, profile(me, "Paul", "m", 30));
        Map<String, Object> lea = profile("lea", "Lea", "f", 28);
        lea.remove("user_videos");
        put("visites_users/lea", lea);
        RecyclerView strip = launch().findViewById(R.id.recycler_view_vidoes);
        assertEquals(1, strip.getAdapter().getItemCount());   // the "plus" cell alone

        // The same map gains a validated video, its storage paths and a time in seconds. A second
        // launch must then show it, so the copy cached at the first launch is refreshed.
        lea.put("video_validate", true);
        lea.put("video_ref", "users/lea/videos/video_presentation.mp4");
        lea.put("tumbnail_ref", "users/lea/videos/thumb.jpg");
        lea.put("time_seconds_video", new Date().getTime() / 1000);
        put("visites_users/lea", lea);
        strip = launch().findViewById(R.id.recycler_view_vidoes);

        assertEquals(2, strip.getAdapter().getItemCount());
    }

    // A change of the search reloads the whole feed, and a profile deactivated since leaves it.
    @Test
    public void profileDeactivatedSinceLeavesTheFeedAtTheNextFullReload() throws Exception {
        String me = signIn("paul");
        put("users/" + me, profile(me, "Paul", "m", 30));
        Map<String, Object> zoe = profile("zoe", "Zoe", "f", 28);
        put("visites_users/zoe", zoe);
        // The main screen is built from the Intent the launch screen starts, under an
        // ActivityController so it can be paused and resumed around the edit screen.
        Intent toMain = shadowOf(open(new Intent(RuntimeEnvironment.getApplication(), LunchActivity.class))).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        idle();
        RecyclerView feed = main.get().findViewById(R.id.recycler_view);
        assertEquals(1, feed.getAdapter().getItemCount());

        // The profile is deactivated only after the first load, so only a full reload can drop it.
        zoe.put("user_actif", false);
        put("visites_users/zoe", zoe);
        ((BottomNavigationView) main.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_notifications);
        idle();
        // The third tab is the account screen, whose edit button opens the screen holding the home
        // search switch.
        click(main.get(), R.id.buttonEdit);
        main.pause();
        next(main.get()).findViewById(R.id.switchHome).performClick();   // Paul searches men too
        main.resume();
        idle();

        assertEquals(0, feed.getAdapter().getItemCount());
    }

    /**
     * A woman aged 28 whose user_note sets her rank; the card-action test relies on higher notes
     * coming first.
     */
    private static Map<String, Object> candidate(String id, String firstName, long note) {
        Map<String, Object> map = profile(id, firstName, "f", 28);
        map.put("user_note", note);
        return map;
    }
}
