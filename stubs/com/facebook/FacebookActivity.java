// Stand-in for Facebook Login (com.facebook): the login screen, which signs in this device's account at once.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class FacebookActivity extends Activity {

    static final String EXTRA_TOKEN = "access_token";
    private static final String PREFS_NAME = "facebook_stand_in";

    // The device's account has one token, made at its first sign-in and kept in the app's preferences.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(EXTRA_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(EXTRA_TOKEN, token).apply();
        }
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, token));
        finish();
    }
}
