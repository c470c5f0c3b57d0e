// Stand-in for Realm (io.realm.Realm): an in-memory object store for this app's process, keyed by each class's @PrimaryKey field.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static Realm defaultInstance;

    // Stored objects of each class, by primary key value, in insertion order.
    private final Map<Class<?>, Map<Object, RealmObject>> tables = new HashMap<>();
    private boolean inTransaction;

    private Realm() {
    }

    public static void init(Context context) {
        if (defaultInstance == null) {
            defaultInstance = new Realm();
        }
    }

    /**
     * Every call returns the one shared instance, with no close and no thread checks, whereas real
     * Realm hands out reference-counted instances that must be closed and used only on the thread
     * that opened them.
     */
    public static Realm getDefaultInstance() {
        if (defaultInstance == null) {
            throw new IllegalStateException("Call Realm.init(Context) before calling Realm.getDefaultInstance().");
        }
        return defaultInstance;
    }

    /**
     * Only a flag is set, so changes apply at once and stay even without a commit, whereas a real
     * write transaction is applied atomically on commit and can be cancelled.
     */
    public void beginTransaction() {
        inTransaction = true;
    }

    public void commitTransaction() {
        inTransaction = false;
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void deleteAll() {
        checkInTransaction();
        for (Map<Object, RealmObject> table : tables.values()) {
            for (RealmObject object : table.values()) {
                object.realm = null;
            }
        }
        tables.clear();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Stores the object's field values under its primary key: into the object already stored with
     * that key, or into a new stored object. Returns the stored object.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        Class<E> clazz = (Class<E>) object.getClass();
        Object key = read(primaryKey(clazz), object);
        E stored = (E) table(clazz).get(key);
        if (stored == object) {
            return stored;
        }
        if (stored == null) {
            stored = newInstance(clazz);
            store(key, stored);
        }
        // Only public fields are copied, while Realm persists every model field whatever its
        // visibility, and the result is a plain object rather than a managed proxy.
        for (Field field : clazz.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                write(field, stored, read(field, object));
            }
        }
        return stored;
    }

    /**
     * Sets the public fields named by the JSON keys on the object stored under the JSON's primary
     * key, or on a new stored object. Keys without a field, and nested objects or arrays, are
     * skipped; JSONObject.NULL sets null.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E createOrUpdateObjectFromJson(Class<E> clazz, JSONObject json) {
        checkInTransaction();
        Field keyField = primaryKey(clazz);
        if (!json.has(keyField.getName())) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field '" + keyField.getName() + "'.");
        }
        E object = newInstance(clazz);
        setFromJson(object, json);
        Object key = read(keyField, object);
        E stored = (E) table(clazz).get(key);
        if (stored == null) {
            store(key, object);
            return object;
        }
        setFromJson(stored, json);
        return stored;
    }

    void delete(RealmObject object) {
        checkInTransaction();
        Object key = read(primaryKey(object.getClass()), object);
        table(object.getClass()).remove(key, object);
        object.realm = null;
    }

    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> objects(Class<E> clazz) {
        return new ArrayList<>((Collection<E>) table(clazz).values());
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Realm data can only be changed inside a write transaction.");
        }
    }

    private Map<Object, RealmObject> table(Class<?> clazz) {
        Map<Object, RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(clazz, table);
        }
        return table;
    }

    private void store(Object key, RealmObject object) {
        object.realm = this;
        table(object.getClass()).put(key, object);
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : clazz.getFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no @PrimaryKey field.");
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // Converts JSON numbers, booleans and strings to the field's type, as JSONObject's getters do.
    private static void setFromJson(Object object, JSONObject json) {
        try {
            for (Field field : object.getClass().getFields()) {
                String name = field.getName();
                Object value = json.opt(name);
                if (Modifier.isStatic(field.getModifiers()) || value == null
                        || value instanceof JSONObject || value instanceof JSONArray) {
                    continue;
                }
                // Only String, long, double and boolean fields are set, so fields of other types
                // such as int or Long keep their value, though Realm would map them.
                Class<?> type = field.getType();
                if (value == JSONObject.NULL) {
                    write(field, object, null);
                } else if (type == String.class) {
                    write(field, object, json.getString(name));
                } else if (type == long.class) {
                    write(field, object, json.getLong(name));
                } else if (type == double.class) {
                    write(field, object, json.getDouble(name));
                } else if (type == boolean.class) {
                    write(field, object, json.getBoolean(name));
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not map JSON to " + object.getClass().getSimpleName(), e);
        }
    }
}
