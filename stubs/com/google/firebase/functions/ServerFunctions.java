// Stand-in for this app's server code (Cloud Functions callables), run in the app's process.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInContext;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.util.HashMap;

class ServerFunctions {

    /**
     * "suppresionCompte": deletes the calling user's account: the Firestore documents
     * users/<uid> and visites_users/<uid>, the user's stored files (users/<uid>/ and
     * images/users/<uid>/ in every Storage bucket) and the signed-in user. data is not read.
     * Answers {"uid": <uid>, "deleted": true}.
     */
    static Task<HttpsCallableResult> suppresionCompte(Object data) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return Tasks.forException(new FirebaseFunctionsException(
                    "UNAUTHENTICATED", FirebaseFunctionsException.Code.UNAUTHENTICATED, null));
        }
        final String uid = user.getUid();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        return Tasks.whenAll(db.document("users/" + uid).delete(), db.document("visites_users/" + uid).delete())
                .continueWith(new Continuation<Void, HttpsCallableResult>() {
                    @Override
                    public HttpsCallableResult then(Task<Void> task) throws Exception {
                        if (!task.isSuccessful()) {
                            throw new FirebaseFunctionsException(task.getException().getMessage(),
                                    FirebaseFunctionsException.Code.INTERNAL, null);
                        }
                        File[] buckets = StandInContext.storageRoot().listFiles();
                        if (buckets != null) {
                            for (File bucket : buckets) {
                                deleteAll(new File(bucket, "users/" + uid));
                                deleteAll(new File(bucket, "images/users/" + uid));
                            }
                        }
                        FirebaseAuth.getInstance().signOut();
                        HashMap<String, Object> result = new HashMap<>();
                        result.put("uid", uid);
                        result.put("deleted", true);
                        return new HttpsCallableResult(result);
                    }
                });
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
