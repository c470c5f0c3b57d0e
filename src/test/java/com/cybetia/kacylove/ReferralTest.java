/*
 * Checks referrals. Launching the app builds a dynamic link, stores it as user_deep_link, and the
 * link resolves back to a URL carrying the user's uid. Credits parked under credits_parrainage for
 * a sponsored friend are added to the user's balance when the Account tab opens, and the parked
 * entry is then deleted.
 */
package com.cybetia.kacylove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.cybetia.kacylove.tools.AppSingleton;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import org.junit.Test;

import java.util.Collections;
import java.util.Map;

public class ReferralTest extends RobolectricApp {

    @Test
    public void referralLinkIsMadeAndSaved() throws Exception {
        String me = signIn("me");
        put("users/" + me, profile(me, "Alice", "f", 30));

        launch();

        String link = (String) get("users/" + me).get("user_deep_link");
        // Passing the link as the message shows its value when the prefix check fails.
        assertTrue(link, link.startsWith(AppSingleton.DYNAMIC_LINK + "/"));
        Intent opened = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        assertEquals("https://dating-app.example?resu=" + me,
                FirebaseDynamicLinks.getInstance().getDynamicLink(opened).getResult().getLink().toString());
    }

    @Test
    public void referralCreditsReachTheSponsor() throws Exception {
        String me = signIn("me");
        Map<String, Object> user = profile(me, "Alice", "f", 30);
        user.put("user_credits", 100L);
        put("credits_parrainage/" + me + "/users/friend", Collections.<String, Object>singletonMap("user_credits", 250L));

        MainActivity main = accountTab(user);

        // 100 held + 250 parked for the friend = 350.
        assertEquals(350L, get("users/" + me).get("user_credits"));
        assertNull(get("credits_parrainage/" + me + "/users/friend"));
        // The Account tab's fragment is found under tag "3".
        TextView credits = main.getSupportFragmentManager().findFragmentByTag("3").getView().findViewById(R.id.tvCredits);
        assertEquals("350", credits.getText().toString());
    }
}
