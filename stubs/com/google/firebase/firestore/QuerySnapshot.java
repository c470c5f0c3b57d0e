// Stand-in for Firebase Cloud Firestore (com.google.firebase.firestore): in-memory, for this app's process.
package com.google.firebase.firestore;

import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {

    private final List<QueryDocumentSnapshot> documents;

    QuerySnapshot(List<QueryDocumentSnapshot> documents) {
        this.documents = documents;
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return documents.iterator();
    }

    // Same documents, in the same order, with the same fields.
    boolean sameAs(QuerySnapshot other) {
        if (documents.size() != other.documents.size()) {
            return false;
        }
        for (int i = 0; i < documents.size(); i++) {
            DocumentSnapshot a = documents.get(i);
            DocumentSnapshot b = other.documents.get(i);
            if (!a.id.equals(b.id) || !a.data.equals(b.data)) {
                return false;
            }
        }
        return true;
    }
}
