// Stand-in for Realm's io.realm.Sort: sort order for RealmQuery.sort in the in-memory stand-in.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
