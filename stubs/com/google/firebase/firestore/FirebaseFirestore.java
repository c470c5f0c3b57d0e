// Stand-in for Firebase Cloud Firestore (com.google.firebase.firestore): in-memory, for this app's process.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    // Documents by full path ("users/u1/user_actions/u2"), sorted, so that a collection's
    // documents come in id order.
    final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    final List<Query.Registration> registrations = new ArrayList<>();
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, documentPath);
    }

    // Stores a document (null removes it), then tells the snapshot listeners.
    void write(String path, Map<String, Object> data) {
        if (data == null) {
            documents.remove(path);
        } else {
            documents.put(path, data);
        }
        for (Query.Registration registration : new ArrayList<>(registrations)) {
            registration.refresh();
        }
    }

    // A deep copy of a value as the store keeps it: whole numbers as Long, other numbers as
    // Double, maps as HashMap, lists as ArrayList; a FieldValue is resolved against old.
    @SuppressWarnings("unchecked")
    static Object copy(Object value, Object old) {
        if (value instanceof FieldValue) {
            FieldValue fieldValue = (FieldValue) value;
            if (fieldValue.kind == FieldValue.SERVER_TIMESTAMP) {
                // The device clock at write time stands in for the server's commit time.
                return Timestamp.now();
            }
            if (old instanceof Double) {
                return (Double) old + fieldValue.operand;
            }
            if (old instanceof Long) {
                return (Long) old + fieldValue.operand;
            }
            return fieldValue.operand;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                map.put(entry.getKey(), copy(entry.getValue(), null));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<Object>) value) {
                list.add(copy(element, null));
            }
            return list;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Dates and other objects are kept as given; Firestore stores a Date as a Timestamp and
        // maps or rejects other objects.
        return value;
    }

    // Firestore's order of value types: null, booleans, numbers, timestamps, strings, others.
    private static int kind(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof Timestamp || value instanceof Date) {
            return 3;
        }
        if (value instanceof String) {
            return 4;
        }
        return 5;
    }

    static int compare(Object a, Object b) {
        int kindA = kind(a);
        int kindB = kind(b);
        if (kindA != kindB) {
            return Integer.compare(kindA, kindB);
        }
        if (kindA == 1) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (kindA == 2) {
            if (a instanceof Long && b instanceof Long) {
                return Long.compare((Long) a, (Long) b);
            }
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (kindA == 3) {
            return toTimestamp(a).compareTo(toTimestamp(b));
        }
        if (kindA == 4) {
            // Java orders strings by UTF-16 units, while Firestore orders them by UTF-8 bytes,
            // which can differ for characters beyond U+FFFF.
            return ((String) a).compareTo((String) b);
        }
        // Lists, maps and other types all tie here, while Firestore orders them by type and
        // content.
        return 0;
    }

    static boolean sameKind(Object a, Object b) {
        return kind(a) == kind(b);
    }

    static boolean isEqual(Object a, Object b) {
        if (kind(a) == 5) {
            return a.equals(b);
        }
        return sameKind(a, b) && compare(a, b) == 0;
    }

    private static Timestamp toTimestamp(Object value) {
        if (value instanceof Date) {
            return new Timestamp((Date) value);
        }
        return (Timestamp) value;
    }
}
