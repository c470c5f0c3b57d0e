/*
 * Tests buying credit packs and Premium from the Account tab. accountTab signs in as fb-alice with
 * 10 credits stored and opens the tab, and open taps a tab button and opens the screen it started.
 * With the saved payment step, the store prices are shown, but taps grant nothing and leave the
 * screen open. With a paying step installed for one test and restored in finally, credits and the
 * subscription end are written and the screens finish. One test also checks that a closed credits
 * screen stops changing its text.
 */
package com.cybetia.kacylove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PaymentStep;
import com.android.billingclient.api.SkuDetails;
import com.cybetia.kacylove.ui.Tabbar.MonCompte.CreditsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;
import java.util.Map;

/** Buying credits (CreditsActivity) and Premium (PremiumActivity) from the Account tab. */
public class PurchaseTest extends RobolectricApp {

    /**
     * Set by accountTab(), so it holds the uid only after that call; tests use it to read the user
     * document.
     */
    private String me;

    private MainActivity accountTab() throws Exception {
        me = signIn("fb-alice");
        Map<String, Object> user = profile(me, "Alice", "f", 30);
        // A starting balance of 10 makes grants visible: 10 stays 10 when unpaid, and becomes 10 +
        // 250 + 50 = 310 when paid.
        user.put("user_credits", 10L);
        return accountTab(user);
    }

    /** Opens the screen as the tab's button does. */
    private static Activity open(MainActivity main, int button) throws Exception {
        main.findViewById(button).performClick();
        return next(main);
    }

    @Test
    public void productsShowStorePricesAndUnpaidPurchasesGrantNothing() throws Exception {
        MainActivity main = accountTab();

        Activity credits = open(main, R.id.buttonCredits);
        // These labels come from the store's product details.
        assertEquals("1,99 €", text(credits, R.id.button100));
        assertEquals("3,99 €", text(credits, R.id.button250));
        assertEquals("29,99 €", text(credits, R.id.button2550));
        click(credits, R.id.button250);
        // The unpaid pack leaves the balance at 10 and the screen open.
        assertEquals(10L, get("users/" + me).get("user_credits"));
        assertFalse(credits.isFinishing());

        Activity premium = open(main, R.id.buttonPremium);
        assertEquals("9,99 €\nUn seul paiement", text(premium, R.id.buttonMois1bis));
        assertEquals("69,99 €\nUn seul paiement", text(premium, R.id.buttonMois12bis));
        click(premium, R.id.buttonMois6);
        // An unpaid Premium writes no subscription end.
        assertNull(get("users/" + me).get("user_subscription_end"));
        assertFalse(premium.isFinishing());
    }

    @Test
    public void closedCreditsScreenStopsItsTexts() throws Exception {
        MainActivity main = accountTab();
        main.findViewById(R.id.buttonCredits).performClick();
        // The activity is built by hand from the started intent so that the test keeps its
        // controller and can pause, stop and destroy it.
        ActivityController<CreditsActivity> controller = Robolectric.buildActivity(CreditsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        idle();
        CreditsActivity credits = controller.get();

        credits.actionClose(null);
        controller.pause().stop().destroy();
        // The text is recorded after destroy, and the clock is advanced 6 s; equal text means no
        // timed update ran afterwards.
        String shown = text(credits, R.id.tvText);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(shown, text(credits, R.id.tvText));
    }

    @Test
    public void paidPacksGrantCreditsWithBonusAndPremiumMonths() throws Exception {
        PaymentStep declining = BillingClient.paymentStep;
        BillingClient.paymentStep = new PaymentStep() {
            public boolean pay(Activity a, SkuDetails s) {
                return true;
            }
        };
        try {
            MainActivity main = accountTab();

            Activity credits = open(main, R.id.buttonCredits);
            click(credits, R.id.button250);                // 250 + 50 offered
            // 10 already held + 250 bought + 50 offered = 310.
            assertEquals(310L, get("users/" + me).get("user_credits"));
            assertEquals("Achat effectué avec succès", ShadowToast.getTextOfLatestToast());
            assertTrue(credits.isFinishing());

            main.findViewById(R.id.buttonPremium).performClick();
            // peek leaves the intent queued, so next(main) still opens it, while the request is
            // kept to deliver a result later.
            Intent request = shadowOf(main).peekNextStartedActivity();
            Activity premium = next(main);
            click(premium, R.id.buttonMois6);              // 6 months + 3 offered
            long end = (long) get("users/" + me).get("user_subscription_end");
            // 9 months of 31 days in seconds is 9 * 31 * 24 * 3600 = 24105600 s after now, with a
            // tolerance of 5 seconds.
            assertEquals(new Date().getTime() / 1000 + 9 * 31 * 24 * 3600L, end, 5);
            assertTrue(premium.isFinishing());

            // Delivering RESULT_OK for the Premium request lets MainActivity refresh the Account
            // tab label to the subscription text.
            shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
            idle();
            assertEquals("Abonnement", text(main, R.id.tvCreditsOrAbonnement));
        } finally {
            BillingClient.paymentStep = declining;
        }
    }
}
