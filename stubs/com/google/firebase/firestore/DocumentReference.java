// Stand-in for Firebase Cloud Firestore (com.google.firebase.firestore): in-memory, for this app's process.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(db, path + "/" + collectionPath);
    }

    // Answers on a later turn of the main looper, as a read from the server does.
    public Task<DocumentSnapshot> get() {
        final TaskCompletionSource<DocumentSnapshot> source = new TaskCompletionSource<>();
        db.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                source.setResult(new DocumentSnapshot(getId(), db.documents.get(path)));
            }
        });
        return source.getTask();
    }

    // Replaces the whole document.
    public Task<Void> set(Map<String, Object> data) {
        Map<String, Object> document = new HashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            put(document, new String[]{entry.getKey()}, entry.getValue(), false);
        }
        db.write(path, document);
        return done();
    }

    // Merges into the document (creating it if missing); nested maps are merged too.
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        Map<String, Object> document = stored();
        if (document == null) {
            document = new HashMap<>();
        }
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            // Dotted keys are split into nested fields here, whereas Firestore's set with merge
            // treats each map key as one literal field name.
            put(document, entry.getKey().split("\\."), entry.getValue(), true);
        }
        db.write(path, document);
        return done();
    }

    // Changes the given fields ("a.b" reaches into map a); fails on a missing document.
    public Task<Void> update(Map<String, Object> data) {
        Map<String, Object> document = stored();
        if (document == null) {
            TaskCompletionSource<Void> source = new TaskCompletionSource<>();
            source.setException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
            return source.getTask();
        }
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            put(document, entry.getKey().split("\\."), entry.getValue(), false);
        }
        db.write(path, document);
        return done();
    }

    public Task<Void> delete() {
        db.write(path, null);
        return done();
    }

    // A copy of the stored document, or null.
    @SuppressWarnings("unchecked")
    private Map<String, Object> stored() {
        return (Map<String, Object>) FirebaseFirestore.copy(db.documents.get(path), null);
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> document, String[] fieldPath, Object value, boolean merge) {
        Map<String, Object> map = document;
        for (int i = 0; i < fieldPath.length - 1; i++) {
            Object child = map.get(fieldPath[i]);
            if (!(child instanceof Map)) {
                child = new HashMap<String, Object>();
                map.put(fieldPath[i], child);
            }
            map = (Map<String, Object>) child;
        }
        String field = fieldPath[fieldPath.length - 1];
        Object old = map.get(field);
        // A delete sentinel also removes the field in a plain set, where Firestore rejects
        // FieldValue.delete() unless merging or updating.
        if (value instanceof FieldValue && ((FieldValue) value).kind == FieldValue.DELETE) {
            map.remove(field);
        } else if (merge && value instanceof Map && old instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                put((Map<String, Object>) old, new String[]{entry.getKey()}, entry.getValue(), true);
            }
        } else {
            map.put(field, FirebaseFirestore.copy(value, old));
        }
    }

    /**
     * The task is already complete when returned; Firestore completes a write's task only once the
     * backend commits it.
     */
    private static Task<Void> done() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
