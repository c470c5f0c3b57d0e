/*
 * Robolectric tests of the Account tab reached through MainActivity. Each test seeds a signed-in
 * user with a chosen credit balance and 3 Click&Loves, taps a row, then reads the user document
 * back and checks the tab's views. Credits convert into Click&Loves in tiers. The popular boost
 * costs 80 credits and the head-of-list boost costs 100, and each stores an end time 4 hours
 * ahead. Too few credits open CreditsActivity, and a boost that is already running ignores the
 * tap.
 */
package com.cybetia.kacylove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.cybetia.kacylove.ui.Tabbar.MonCompte.CreditsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.Map;

/** The Account tab: the summary, credits into Click&Loves and the two 4-hour boosts. */
public class AccountTest extends RobolectricApp {

    private String me;

    /**
     * Signs in, keeps the uid in me for the later document reads, and returns the profile unsaved;
     * each test passes it to accountTab.
     */
    private Map<String, Object> user(long credits) {
        me = signIn("fb-alice");
        Map<String, Object> user = profile(me, "Alice", "f", 30);
        user.put("user_credits", credits);
        user.put("user_nb_click_loves", 3L);
        return user;
    }

    private Map<String, Object> me() {
        return get("users/" + me);
    }

    private static void assertEndsIn4Hours(Object end) {
        // The end is stored in seconds from the clock at tap time, so the check allows 5 seconds
        // of drift. For example, now = 1000 s expects 1000 + 14400 = 15400.
        assertEquals(new Date().getTime() / 1000 + 4 * 3600, (long) end, 5);
    }

    @Test
    public void summaryShowsNameCreditsAndClickLoves() throws Exception {
        MainActivity main = accountTab(user(150));

        assertEquals("Alice, 30", text(main, R.id.tvName));
        assertEquals("150", text(main, R.id.tvCredits));
        assertEquals("Crédits", text(main, R.id.tvCreditsOrAbonnement));
        assertEquals("3", text(main, R.id.tvNbclicks));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvPopulaire).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tvTeteActive).getVisibility());
    }

    @Test
    public void creditsConvertIntoClickLovesByTiers() throws Exception {
        // Tiers are taken largest first: 100 credits for 10, then 50 for 5, then whole tens at 1
        // per 10. Traced from 187: credits go 87, 37, 7 and Click&Loves go 13, 18, 21.
        MainActivity main = accountTab(user(187));

        click(main, R.id.llClickLove);                     // 100 credits -> 10
        assertEquals(87L, me().get("user_credits"));
        assertEquals(13L, me().get("user_nb_click_loves"));
        click(main, R.id.llClickLove);                     // 50 -> 5
        assertEquals(37L, me().get("user_credits"));
        assertEquals(18L, me().get("user_nb_click_loves"));
        click(main, R.id.llClickLove);                     // the tens: 30 -> 3
        assertEquals(7L, me().get("user_credits"));
        assertEquals(21L, me().get("user_nb_click_loves"));
        assertEquals("7", text(main, R.id.tvCredits));
        assertEquals("21", text(main, R.id.tvNbclicks));

        click(main, R.id.llClickLove);                     // under 10: buy credits
        assertEquals(CreditsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The redirect leaves the counter at 21, so that tap wrote nothing.
        assertEquals(21L, me().get("user_nb_click_loves"));
    }

    @Test
    public void boostsLastFourHoursForTheirCredits() throws Exception {
        MainActivity main = accountTab(user(180));

        click(main, R.id.llPopulaire);
        // The negative button only closes the dialog. The unchanged balance is checked before the
        // same row is tapped again and confirmed.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(180L, me().get("user_credits"));
        click(main, R.id.llPopulaire);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The 180 balance pays both boosts exactly: 180 - 80 = 100, then 100 - 100 = 0 below.
        assertEquals(100L, me().get("user_credits"));
        assertEndsIn4Hours(me().get("user_time_end_populaire"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvPopulaireActive).getVisibility());

        click(main, R.id.llTeteliste);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0L, me().get("user_credits"));
        assertEndsIn4Hours(me().get("user_time_end_tete_liste"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvTeteActive).getVisibility());

        // An active boost ignores the tap: no popup, no screen.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        click(main, R.id.llPopulaire);
        click(main, R.id.llTeteliste);
        // The same dialog instance proves that neither tap built a new popup.
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void boostsWithoutEnoughCreditsOpenTheCreditsScreen() throws Exception {
        // 79 is one below the cheaper boost's 80. Both rows go straight to CreditsActivity with no
        // dialog, and no end-time key is written.
        MainActivity main = accountTab(user(79));

        click(main, R.id.llPopulaire);
        assertEquals(CreditsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(main, R.id.llTeteliste);
        assertEquals(CreditsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(79L, me().get("user_credits"));
        assertFalse(me().containsKey("user_time_end_populaire") || me().containsKey("user_time_end_tete_liste"));
    }
}
