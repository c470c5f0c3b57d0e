// Stand-in for Firebase Authentication (com.google.firebase.auth): credentials from a Facebook access token.
package com.google.firebase.auth;

public class FacebookAuthProvider {

    public static AuthCredential getCredential(final String accessToken) {
        return new AuthCredential() {
            @Override
            String userKey() {
                return "facebook.com:" + accessToken;
            }
        };
    }
}
