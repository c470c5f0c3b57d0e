/*
 * Walks the sign-in flows through the real screens: launch routing with a referral link, sign-in
 * by SMS code, and sign-in by Facebook, each judged by the next started screen and the signed-in
 * uid. The SMS helper takes the code from the latest log entry under the FakeSms tag, and a
 * label-matching click helper finds buttons by their visible text. An unknown account goes to the
 * first-name sign-up screen with a mapUser extra. After a profile is stored under that uid, the
 * same sign-in goes to MainActivity.
 */
package com.cybetia.kacylove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseLogin;
import com.cybetia.kacylove.ui.Login.Inscription.InscriptionPrenomActivity;
import com.cybetia.kacylove.ui.Login.LoginActivity;
import com.cybetia.kacylove.ui.Login.PhoneCodeActivity;
import com.cybetia.kacylove.ui.LunchActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Launch, sign-in by SMS code and by Facebook, and where each sends the user. */
public class LoginTest extends RobolectricApp {

    /**
     * One number throughout, so repeated SMS sign-ins resolve to the same uid, as the assertions
     * check.
     */
    private static final String NUMBER = "+33612345678";

    @Test
    public void launchRoutesToLoginAndKeepsTheReferralLink() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String link = "https://dating-app.example?resu=sponsor42";

        // With nobody signed in, launch ends on login while keeping the whole link under
        // deep_link. The sign-up screen later reads the resu parameter from that link into its
        // coupon field.
        Activity screen = follow(open(new Intent(Intent.ACTION_VIEW, Uri.parse(link), app, LunchActivity.class)));

        assertTrue(screen instanceof LoginActivity);
        assertEquals(link, MyFunctions.getValue(app, "deep_link", null));
        Activity signUp = open(InscriptionPrenomActivity.class, new Intent(app, InscriptionPrenomActivity.class).putExtra("mapUser", new HashMap<String, Object>()));
        assertEquals("sponsor42", ((EditText) signUp.findViewById(R.id.editTextCodeCoupon)).getText().toString());
    }

    @Test
    public void smsCodeSignsInNewUserToSignUpAndKnownUserToMain() throws Exception {
        Activity code = signInBySms(NUMBER, true);

        Intent signUp = shadowOf(code).getNextStartedActivity();
        assertEquals(InscriptionPrenomActivity.class.getName(), signUp.getComponent().getClassName());
        String uid = MyFirebaseLogin.getUserId();
        Map<?, ?> mapUser = (Map<?, ?>) signUp.getSerializableExtra("mapUser");
        assertEquals("Sms", mapUser.get("type_connexion"));
        assertEquals(uid, mapUser.get("user_id"));
        assertEquals(true, mapUser.get("user_actif"));

        // Signing out and storing a profile under the same uid turns the second sign-in with this
        // number into a known user.
        MyFirebaseLogin.logOut(code);
        put("users/" + uid, profile(uid, "Jean", "m", 30));
        code = signInBySms(NUMBER, true);

        assertEquals(MainActivity.class.getName(), shadowOf(code).getNextStartedActivity().getComponent().getClassName());
        assertEquals(uid, MyFirebaseLogin.getUserId());
    }

    @Test
    public void smsRequestLeavesNoSpinnerOnLoginOnceTheCodeScreenOpens() throws Exception {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.editText1)).setText(NUMBER);
        click(login, "Recevoir le code par SMS");

        assertTrue(next(login) instanceof PhoneCodeActivity);
        // The spinner shown while the code is requested must be dismissed once the code screen has
        // opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void smsSignInRefusesWrongCodeAndForbiddenProfile() throws Exception {
        Activity code = signInBySms(NUMBER, false);

        assertEquals("Vous n'avez pas entré le bon code de validation", alertMessage());
        assertNull(MyFirebaseLogin.getUserId());
        assertNull(shadowOf(code).getNextStartedActivity());

        // The refusal check needs a profile marked user_forbiden under the exact uid this number
        // signs in as, so that uid is obtained first.
        String uid = smsUid();
        Map<String, Object> user = profile(uid, "Jean", "m", 30);
        user.put("user_forbiden", true);
        put("users/" + uid, user);
        code = signInBySms(NUMBER, true);

        // A forbidden profile is refused like a wrong code: an alert, no signed-in user and no
        // next screen.
        assertTrue(alertMessage().startsWith("Votre profil de correspond pas aux critères"));
        assertNull(MyFirebaseLogin.getUserId());
        assertNull(shadowOf(code).getNextStartedActivity());
    }

    @Test
    public void facebookSignsInNewUserToSignUpAndKnownUserToMain() throws Exception {
        LoginActivity login = signInByFacebook();

        Intent signUp = shadowOf(login).getNextStartedActivity();
        assertEquals(InscriptionPrenomActivity.class.getName(), signUp.getComponent().getClassName());
        String uid = MyFirebaseLogin.getUserId();
        Map<?, ?> mapUser = (Map<?, ?>) signUp.getSerializableExtra("mapUser");
        assertEquals("Facebook", mapUser.get("type_connexion"));
        assertEquals(uid, mapUser.get("user_id"));

        MyFirebaseLogin.logOut(login);
        put("users/" + uid, profile(uid, "Jean", "m", 30));
        login = signInByFacebook();

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(uid, MyFirebaseLogin.getUserId());
        // the push token is saved with the known user's data
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), get("users/" + uid).get("token_notif"));
    }

    /** The uid the SMS sign-in of NUMBER gives: signs in once by SMS, then signs out. */
    private static String smsUid() throws Exception {
        Activity code = signInBySms(NUMBER, true);
        // Takes the started screen off the queue; only the uid is needed here.
        shadowOf(code).getNextStartedActivity();
        String uid = MyFirebaseLogin.getUserId();
        MyFirebaseLogin.logOut(code);
        return uid;
    }

    /**
     * Types the number on the login screen, asks for the SMS, types the code it carried (or a
     * wrong one) on the code screen and sends it; returns the code screen.
     */
    private static Activity signInBySms(String number, boolean rightCode) throws Exception {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.editText1)).setText(number);
        click(login, "Recevoir le code par SMS");
        Activity code = next(login);
        assertTrue(code instanceof PhoneCodeActivity);
        // The latest FakeSms entry carries the code in its last six characters; a message ending
        // 482913 gives 482913.
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("FakeSms");
        String sent = sms.get(sms.size() - 1).msg;
        String right = sent.substring(sent.length() - 6);
        // The wrong code must differ from the right one, so 111111 is used only when the right
        // code is 000000.
        String wrong = right.equals("000000") ? "111111" : "000000";
        ((EditText) code.findViewById(R.id.editText1)).setText(rightCode ? right : wrong);
        click(code, "Valider");
        return code;
    }

    /** Taps the Facebook button, lets the Facebook screen sign in and hands its result back. */
    private static LoginActivity signInByFacebook() throws Exception {
        LoginActivity login = (LoginActivity) launch();
        click(login, "Continuer avec Facebook");
        // peek leaves the request queued, so the Facebook screen can still be opened, and the
        // Intent is kept to pair the result with it.
        Intent request = shadowOf(login).peekNextStartedActivityForResult().intent;
        Activity facebook = next(login);
        // The result is delivered by hand, as on a real return, and idle lets the sign-in it
        // starts complete.
        shadowOf(login).receiveResult(request, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        idle();
        return login;
    }

    private static void click(Activity screen, String text) {
        View view = withText(screen.getWindow().getDecorView(), text);
        // Fails with the label in the message when no view shows it, or when performClick returns
        // false because the view has no click listener.
        assertTrue("no view shows " + text, view != null && view.performClick());
        idle();
    }

    private static View withText(View view, String text) {
        // contentEquals compares characters only, so a styled label still matches plain text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Searches depth-first in child order, and the first match wins. Null means nothing in the
        // tree shows the text.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
