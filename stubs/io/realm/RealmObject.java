// Stand-in for Realm's io.realm.RealmObject: base class of objects kept by the in-memory Realm stand-in.
package io.realm;

public abstract class RealmObject {
    // The Realm that stores this instance, or null while it is not stored.
    Realm realm;

    public final void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("This object is not stored in a Realm.");
        }
        realm.delete(this);
    }
}
