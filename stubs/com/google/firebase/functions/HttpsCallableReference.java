// Stand-in for Cloud Functions for Firebase (com.google.firebase.functions): a callable by name.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        // Runs in-process; Firebase sends every name to the deployed function over HTTPS.
        if (name.equals("suppresionCompte")) {
            return ServerFunctions.suppresionCompte(data);
        }
        return Tasks.forException(new FirebaseFunctionsException("NOT_FOUND", FirebaseFunctionsException.Code.NOT_FOUND, null));
    }
}
