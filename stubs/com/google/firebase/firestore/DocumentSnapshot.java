// Stand-in for Firebase Cloud Firestore (com.google.firebase.firestore): in-memory, for this app's process.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    final String id;
    final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return id;
    }

    // A fresh copy of the fields, or null when the document does not exist.
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return (Map<String, Object>) FirebaseFirestore.copy(data, null);
    }
}
