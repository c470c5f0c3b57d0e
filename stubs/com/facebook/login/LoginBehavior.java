// Stand-in for Facebook Login (com.facebook.login): how the login is shown (the stand-in shows none).
package com.facebook.login;

public enum LoginBehavior {
    WEB_ONLY
}
