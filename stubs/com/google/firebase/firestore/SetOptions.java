// Stand-in for Firebase Cloud Firestore (com.google.firebase.firestore): in-memory, for this app's process.
package com.google.firebase.firestore;

public final class SetOptions {

    private SetOptions() {
    }

    public static SetOptions merge() {
        return new SetOptions();
    }
}
