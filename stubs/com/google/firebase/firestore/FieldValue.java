// Stand-in for Firebase Cloud Firestore (com.google.firebase.firestore): in-memory, for this app's process.
package com.google.firebase.firestore;

// A sentinel resolved by the store when a document is written.
public final class FieldValue {

    static final int SERVER_TIMESTAMP = 0;
    static final int INCREMENT = 1;
    static final int DELETE = 2;

    final int kind;
    final long operand;

    private FieldValue(int kind, long operand) {
        this.kind = kind;
        this.operand = operand;
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(SERVER_TIMESTAMP, 0);
    }

    public static FieldValue increment(long l) {
        return new FieldValue(INCREMENT, l);
    }

    public static FieldValue delete() {
        return new FieldValue(DELETE, 0);
    }
}
