/*
 * Checks the promotion overlay that Home adds to its rl_general layout and buys it, and checks the
 * rewarded video offered when the user has no Click'N'Love left. Each test signs in as paul,
 * stores his profile, launches the app and drives the screens through the RobolectricApp helpers.
 * It then reads the outcome back from the stored user document. The paying test swaps
 * BillingClient.paymentStep for a step whose pay returns true, and a finally block puts back the
 * step saved before the swap. The promotion helper returns null when Home has no overlay, which is
 * how the tests tell shown from gone.
 */
package com.cybetia.kacylove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PaymentStep;
import com.android.billingclient.api.SkuDetails;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.ui.GeneralUI.ViewPromotion;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.Map;

/** The promotion overlay on Home and its purchase; the rewarded ad offered when Click'N'Loves run out. */
public class PromotionTest extends RobolectricApp {

    @Test
    public void promotionShownWithPriceAndBoughtWhenPaid() throws Exception {
        String me = signIn("paul");
        put("users/" + me, profile(me, "Paul", "m", 30));
        Activity main = launch();
        showHome(main);
        ViewPromotion promotion = promotion(main);
        // The price label must match exactly, with the comma decimal and the euro sign.
        assertEquals("Pour seulement 1,99 €", text(promotion, R.id.tv_price));

        // While the saved step is in place, a tap on buy leaves the overlay up and writes no
        // Click'N'Loves, so an unpaid purchase grants nothing.
        click(promotion, R.id.button_acheter);
        assertNotNull(promotion(main));
        assertNull(get("users/" + me).get("user_nb_click_loves"));

        PaymentStep declining = BillingClient.paymentStep;
        // This replaces the payment step for the whole process, so pay returning true makes the
        // next purchase count as paid.
        BillingClient.paymentStep = new PaymentStep() {
            public boolean pay(Activity a, SkuDetails s) {
                return true;
            }
        };
        try {
            click(promotion, R.id.button_acheter);
        } finally {
            BillingClient.paymentStep = declining;
        }
        Map<String, Object> user = get("users/" + me);
        // A paid promotion stores 5 Click'N'Loves and an end time four hours ahead in seconds: 4 *
        // 60 * 60 = 14400 s after now, within 60 s to allow for the time between the write and
        // this check.
        assertEquals(5L, user.get("user_nb_click_loves"));
        long inFourHours = new Date().getTime() / 1000 + 4 * 60 * 60;
        assertTrue(Math.abs((long) user.get("user_time_end_populaire") - inFourHours) < 60);
        assertNull(promotion(main));

        // Refreshing Home after the purchase must not add the overlay again.
        showHome(main);
        assertNull(promotion(main));
    }

    @Test
    public void closedPromotionStaysAway() throws Exception {
        String me = signIn("paul");
        put("users/" + me, profile(me, "Paul", "m", 30));
        Activity main = launch();
        showHome(main);

        // Closing the overlay and refreshing Home shows that the dismissal lasts beyond the
        // current display.
        click(promotion(main), R.id.button_close);
        showHome(main);

        assertNull(promotion(main));
    }

    @Test
    public void rewardedAdAddsCreditsWhenClickNLovesRunOut() throws Exception {
        String me = signIn("paul");
        put("users/" + me, profile(me, "Paul", "m", 30));
        // Zoe is stored under visites_users so that the feed has one profile to Click'N'Love.
        put("visites_users/zoe", profile("zoe", "Zoe", "f", 28));
        Activity main = launch();
        // Writes 0 under a shared-preferences key made from today's date in dd_MM_yy form; the
        // test relies on this to make the Click'N'Love tap reach the exhausted case.
        MyFunctions.setObjectSharedPreferences(main, MyFunctions.convertDateSecondsToString(new Date().getTime() / 1000, "dd_MM_yy"), 0L);
        RecyclerView feed = main.findViewById(R.id.recycler_view);

        click(item(feed, 0), R.id.button_click_love);
        ShadowAlertDialog choices = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Click'N'Love épuisés", choices.getTitle());
        // Item 2 of the choices list is the video offer that the test then picks.
        assertEquals("Gagnez 50 crédits en regardant une vidéos", choices.getItems()[2]);
        choices.clickOnItem(2);
        idle();
        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shown after picking the video is answered with its positive button.
        ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Watching the video grants 50 credits, keeps Zoe in the feed (one item) and records no
        // action on her.
        assertEquals(50L, get("users/" + me).get("user_credits"));
        assertEquals(1, feed.getAdapter().getItemCount());
        assertNull(get("users/" + me + "/user_actions/zoe"));
    }

    /**
     * Scans only the direct children of rl_general and returns the first ViewPromotion, or null if
     * there is none.
     */
    private static ViewPromotion promotion(Activity main) {
        ViewGroup home = main.findViewById(R.id.rl_general);
        for (int i = 0; i < home.getChildCount(); i++) {
            if (home.getChildAt(i) instanceof ViewPromotion) {
                return (ViewPromotion) home.getChildAt(i);
            }
        }
        return null;
    }

    /** Goes to Messages and back to Home, which refreshes Home (the first one waits for the user's data). */
    private static void showHome(Activity main) {
        // Switching to Messages and back makes Home rebuild, and idle runs the work it posts.
        BottomNavigationView tabs = main.findViewById(R.id.nav_view);
        tabs.setSelectedItemId(R.id.navigation_dashboard);
        tabs.setSelectedItemId(R.id.navigation_home);
        idle();
    }
}
