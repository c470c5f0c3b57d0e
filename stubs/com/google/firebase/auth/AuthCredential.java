// Stand-in for Firebase Authentication (com.google.firebase.auth): proof of identity given to signInWithCredential.
package com.google.firebase.auth;

public abstract class AuthCredential {

    AuthCredential() {
    }

    /**
     * The name the user is known by (e.g. "phone:+33612345678"); the same name always gives the
     * same uid. Throws when the credential does not hold.
     */
    abstract String userKey() throws FirebaseAuthInvalidCredentialsException;
}
