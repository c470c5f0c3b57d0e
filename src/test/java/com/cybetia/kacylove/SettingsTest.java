/*
 * Tests the settings screen and the account screen it opens. settings() signs in, opens the
 * Account tab, taps its settings button, sets me and returns the screen that opened. tap clicks a
 * view and returns the intent it started, or null. tapText clicks the first view whose text
 * matches. The account tests toggle switchActif, answer the dialog, then read the users/ and
 * visites_users/ documents. Deleting the user document makes the following writes fail, which is
 * how the error path is reached.
 */
package com.cybetia.kacylove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.ui.Login.LoginActivity;
import com.cybetia.kacylove.ui.LunchActivity;
import com.cybetia.kacylove.ui.Tabbar.MonCompte.Reglages.AideFaqActivity;
import com.cybetia.kacylove.ui.Tabbar.MonCompte.Reglages.ConseilsKacyLoveActivity;
import com.cybetia.kacylove.ui.Tabbar.MonCompte.Reglages.ReglagesActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

/** The settings screen (ReglagesActivity) and the account screen it opens (DesactiverActivity). */
public class SettingsTest extends RobolectricApp {

    /**
     * Holds the uid once settings() has run.
     */
    private String me;

    /** Opens the settings as the Account tab's button does. */
    private Activity settings() throws Exception {
        me = signIn("fb-alice");
        MainActivity main = accountTab(profile(me, "Alice", "f", 30));
        main.findViewById(R.id.buttonSettings).performClick();
        return next(main);
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so each tap returns only what that
     * click started.
     */
    private static Intent tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void tapText(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // If no view has the text, get(0) throws and the test fails there.
        found.get(0).performClick();
        idle();
    }

    @Test
    public void logOutSignsOutAndReturnsToLoginAfterTwoSeconds() throws Exception {
        Activity settings = settings();
        assertTrue(settings instanceof ReglagesActivity);

        settings.findViewById(R.id.tvDeconnexion).performClick();
        idle();
        // Sign-out clears both the auth user and the singleton's userMap right away, before any
        // screen change.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AppSingleton.getInstance(settings).userMap);
        // The return to the launcher is delayed: nothing is started after 1900 ms, and it is
        // started once 2000 ms have passed in total.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(settings).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent lunch = shadowOf(settings).peekNextStartedActivity();
        assertEquals(LunchActivity.class.getName(), lunch.getComponent().getClassName());
        assertTrue((lunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Following from the settings through the launcher ends on the login screen because no
        // user is signed in.
        assertTrue(follow(settings) instanceof LoginActivity);
    }

    @Test
    public void rowsShareOpenPagesAndHelpScreens() throws Exception {
        Activity settings = settings();

        // Share opens a chooser that wraps a plain-text SEND whose text includes the app's web
        // address.
        Intent share = tap(settings, R.id.rlShare);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://app-site.example/app"));

        // Terms and privacy rows open their pages as VIEW intents with exact addresses.
        Intent cgu = tap(settings, R.id.rlCGU);
        assertEquals(Intent.ACTION_VIEW, cgu.getAction());
        assertEquals("https://app-site.example/cgu.html", cgu.getDataString());
        Intent privacy = tap(settings, R.id.rlPolitique);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://app-site.example/politique-confidentialite.html", privacy.getDataString());

        settings.findViewById(R.id.rlFaq).performClick();
        Activity help = next(settings);
        assertTrue(help instanceof AideFaqActivity);
        // The back row finishes each help screen.
        help.findViewById(R.id.rlBack).performClick();
        assertTrue(help.isFinishing());
        settings.findViewById(R.id.rlConseils).performClick();
        Activity advice = next(settings);
        assertTrue(advice instanceof ConseilsKacyLoveActivity);
        advice.findViewById(R.id.rlBack).performClick();
        assertTrue(advice.isFinishing());
    }

    @Test
    public void switchDeactivatesAfterConfirmAndReactivates() throws Exception {
        Activity settings = settings();
        tapText(settings, "Mon compte (désactiver, supprimer)");
        Activity account = next(settings);
        Switch actif = account.findViewById(R.id.switchActif);
        // The switch starts unchecked while the account is active; checked means deactivated.
        assertFalse(actif.isChecked());

        actif.performClick();
        idle();
        // Cancelling the confirmation leaves both the switch and the stored flag unchanged.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(actif.isChecked());
        assertEquals(true, get("users/" + me).get("user_actif"));

        actif.performClick();
        idle();
        // Confirming writes user_actif false to both documents and checks the switch.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(actif.isChecked());
        assertEquals(false, get("users/" + me).get("user_actif"));
        assertEquals(false, get("visites_users/" + me).get("user_actif"));

        // Reactivating asks for no confirmation: one tap writes true to both documents.
        actif.performClick();
        idle();
        assertFalse(actif.isChecked());
        assertEquals(true, get("users/" + me).get("user_actif"));
        assertEquals(true, get("visites_users/" + me).get("user_actif"));
    }

    @Test
    public void failedWritesShowTheErrorAndKeepTheSwitch() throws Exception {
        Activity settings = settings();
        tapText(settings, "Mon compte (désactiver, supprimer)");
        Activity account = next(settings);
        Switch actif = account.findViewById(R.id.switchActif);
        Map<String, Object> stored = get("users/" + me);
        FirebaseFirestore.getInstance().document("users/" + me).delete();   // writes to it now fail
        idle();

        actif.performClick();
        idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The failed write's error appears in an alert starting with NOT_FOUND, and neither the
        // switch nor the singleton's user_actif changes.
        assertTrue(alertMessage().startsWith("NOT_FOUND"));
        assertFalse(actif.isChecked());
        assertEquals(true, AppSingleton.getInstance(account).userMap.get("user_actif"));

        // The document is restored, then a confirmed deactivation succeeds, then the document is
        // deleted again so that the reactivation fails.
        put("users/" + me, stored);
        actif.performClick();
        idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        FirebaseFirestore.getInstance().document("users/" + me).delete();
        idle();
        actif.performClick();
        idle();
        // The failed reactivation keeps the switch checked and userMap's user_actif false.
        assertTrue(alertMessage().startsWith("NOT_FOUND"));
        assertTrue(actif.isChecked());
        assertEquals(false, AppSingleton.getInstance(account).userMap.get("user_actif"));
    }

    @Test
    public void deleteAfterConfirmRemovesTheAccountAndSignsOut() throws Exception {
        Activity settings = settings();
        tapText(settings, "Mon compte (désactiver, supprimer)");
        Activity account = next(settings);

        tapText(account, "Supprimer mon compte");
        // Cancelling the deletion keeps the user document.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(get("users/" + me));

        tapText(account, "Supprimer mon compte");
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming deletes both documents, signs out and at once starts the launcher with
        // CLEAR_TOP, with no delay unlike log-out.
        assertNull(get("users/" + me));
        assertNull(get("visites_users/" + me));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent lunch = shadowOf(account).getNextStartedActivity();
        assertEquals(LunchActivity.class.getName(), lunch.getComponent().getClassName());
        assertTrue((lunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
