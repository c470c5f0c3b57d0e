// Stand-in for Facebook Login (com.facebook.login.widget): a button whose click signs in this device's stand-in Facebook account.
package com.facebook.login.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginResult;

import java.util.UUID;

public class LoginButton extends Button {

    private static final String PREFS_NAME = "facebook_stand_in";
    private static final String KEY_TOKEN = "access_token";

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        // The stand-in login shows no screen, so how it would be shown changes nothing.
    }

    public void setReadPermissions(String... permissions) {
        // The stand-in account grants whatever is asked; the token carries no permissions.
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    // The device's account has one token, made at its first sign-in and kept in the app's preferences.
    private void logIn() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        callback.onSuccess(new LoginResult(new AccessToken(token)));
    }
}
