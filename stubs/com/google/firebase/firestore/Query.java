// Stand-in for Firebase Cloud Firestore (com.google.firebase.firestore): in-memory, for this app's process.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

// Each call returns a new query; the one it was called on is left unchanged.
public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    private static final int EQUAL = 0;
    private static final int IN = 1;
    private static final int ARRAY_CONTAINS = 2;
    private static final int GREATER_THAN = 3;
    private static final int LESS_THAN = 4;

    final FirebaseFirestore db;
    final String path;
    private final List<Filter> filters;
    private String orderField;
    private Direction direction = Direction.ASCENDING;
    private Object startAfter;
    private long limit = -1;

    Query(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
        this.filters = new ArrayList<>();
    }

    private Query(Query base) {
        this.db = base.db;
        this.path = base.path;
        this.filters = new ArrayList<>(base.filters);
        this.orderField = base.orderField;
        this.direction = base.direction;
        this.startAfter = base.startAfter;
        this.limit = base.limit;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, EQUAL, value);
    }

    public Query whereIn(String field, List<? extends Object> values) {
        // Any list is accepted, even an empty one, which Firestore rejects for an in filter.
        return where(field, IN, values);
    }

    public Query whereArrayContains(String field, Object value) {
        return where(field, ARRAY_CONTAINS, value);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, GREATER_THAN, value);
    }

    public Query whereLessThan(String field, Object value) {
        return where(field, LESS_THAN, value);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        Query query = new Query(this);
        // A later orderBy replaces the earlier one, whereas Firestore keeps each as a further sort
        // key.
        query.orderField = field;
        query.direction = direction;
        return query;
    }

    // Compared with the orderBy field; a later call replaces an earlier one.
    public Query startAfter(Object... fieldValues) {
        Query query = new Query(this);
        // Only the first value is used, whereas Firestore matches each value to an orderBy clause
        // in turn.
        query.startAfter = fieldValues[0];
        return query;
    }

    public Query limit(long limit) {
        Query query = new Query(this);
        // Any negative limit means no limit and zero gives no documents, whereas Firestore rejects
        // a limit that is not positive.
        query.limit = limit;
        return query;
    }

    // Answers on a later turn of the main looper, as a read from the server does.
    public Task<QuerySnapshot> get() {
        final TaskCompletionSource<QuerySnapshot> source = new TaskCompletionSource<>();
        db.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                source.setResult(Query.this.run());
            }
        });
        return source.getTask();
    }

    // Answers at once, then again after each write that changes the result.
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Registration registration = new Registration(listener);
        db.registrations.add(registration);
        registration.refresh();
        return registration;
    }

    private Query where(String field, int operator, Object value) {
        Query query = new Query(this);
        query.filters.add(new Filter(field, operator, value));
        return query;
    }

    private QuerySnapshot run() {
        String prefix = path + "/";
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : db.documents.entrySet()) {
            String documentPath = entry.getKey();
            if (!documentPath.startsWith(prefix) || documentPath.indexOf('/', prefix.length()) >= 0) {
                continue;
            }
            Map<String, Object> data = entry.getValue();
            if (matches(data)) {
                found.add(new QueryDocumentSnapshot(documentPath.substring(prefix.length()), data));
            }
        }
        if (orderField != null) {
            final int sign = direction == Direction.DESCENDING ? -1 : 1;
            Collections.sort(found, new Comparator<QueryDocumentSnapshot>() {
                @Override
                public int compare(QueryDocumentSnapshot a, QueryDocumentSnapshot b) {
                    int result = FirebaseFirestore.compare(a.data.get(orderField), b.data.get(orderField));
                    if (result == 0) {
                        result = a.id.compareTo(b.id);
                    }
                    return sign * result;
                }
            });
            // Without orderBy the cursor is ignored, where Firestore rejects cursor values beyond
            // the orderBy clauses.
            if (startAfter != null) {
                List<QueryDocumentSnapshot> after = new ArrayList<>();
                for (QueryDocumentSnapshot document : found) {
                    if (sign * FirebaseFirestore.compare(document.data.get(orderField), startAfter) > 0) {
                        after.add(document);
                    }
                }
                found = after;
            }
        }
        if (limit >= 0 && found.size() > limit) {
            found = new ArrayList<>(found.subList(0, (int) limit));
        }
        return new QuerySnapshot(found);
    }

    private boolean matches(Map<String, Object> data) {
        if (orderField != null && !data.containsKey(orderField)) {
            return false;
        }
        for (Filter filter : filters) {
            if (!filter.matches(data)) {
                return false;
            }
        }
        return true;
    }

    private static class Filter {
        final String field;
        final int operator;
        final Object value;

        Filter(String field, int operator, Object value) {
            this.field = field;
            this.operator = operator;
            this.value = value;
        }

        boolean matches(Map<String, Object> data) {
            // Field names are looked up literally, so "a.b" does not reach into map a as a
            // Firestore field path does.
            if (!data.containsKey(field)) {
                return false;
            }
            Object stored = data.get(field);
            if (operator == EQUAL) {
                return FirebaseFirestore.isEqual(stored, value);
            }
            if (operator == IN) {
                return contains((List<?>) value, stored);
            }
            if (operator == ARRAY_CONTAINS) {
                return stored instanceof List && contains((List<?>) stored, value);
            }
            if (!FirebaseFirestore.sameKind(stored, value)) {
                return false;
            }
            int result = FirebaseFirestore.compare(stored, value);
            return operator == GREATER_THAN ? result > 0 : result < 0;
        }

        private static boolean contains(List<?> list, Object value) {
            for (Object element : list) {
                if (FirebaseFirestore.isEqual(element, value)) {
                    return true;
                }
            }
            return false;
        }
    }

    // A snapshot listener; posts to the main looper each result that differs from the last.
    class Registration implements ListenerRegistration {
        private final EventListener<QuerySnapshot> listener;
        private QuerySnapshot last;
        private boolean removed;

        Registration(EventListener<QuerySnapshot> listener) {
            this.listener = listener;
        }

        void refresh() {
            final QuerySnapshot snapshot = run();
            if (last != null && last.sameAs(snapshot)) {
                return;
            }
            last = snapshot;
            db.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!removed) {
                        listener.onEvent(snapshot, null);
                    }
                }
            });
        }

        @Override
        public void remove() {
            removed = true;
            db.registrations.remove(this);
        }
    }
}
