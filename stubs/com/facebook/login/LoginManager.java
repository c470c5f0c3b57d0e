// Stand-in for Facebook Login (com.facebook.login): signs out; the stand-in keeps no session, so there is nothing to end.
package com.facebook.login;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
        // The device's stand-in account keeps its token for the next sign-in; no session is open.
    }
}
