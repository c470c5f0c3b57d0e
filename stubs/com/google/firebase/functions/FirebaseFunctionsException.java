// Stand-in for Cloud Functions for Firebase (com.google.firebase.functions): a failed callable.
package com.google.firebase.functions;

import com.google.firebase.FirebaseException;

public class FirebaseFunctionsException extends FirebaseException {

    /**
     * Firebase defines many more codes; only these three exist here.
     */
    public enum Code {
        NOT_FOUND,
        INTERNAL,
        UNAUTHENTICATED
    }

    private final Code code;
    private final Object details;

    FirebaseFunctionsException(String message, Code code, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }

    public Code getCode() {
        return code;
    }

    public Object getDetails() {
        return details;
    }
}
