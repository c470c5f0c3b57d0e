// Stand-in for Cloud Functions for Firebase (com.google.firebase.functions): callables run in the app (see ServerFunctions).
package com.google.firebase.functions;

public class FirebaseFunctions {

    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
