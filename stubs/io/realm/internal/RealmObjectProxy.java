// Stand-in for Realm's io.realm.internal.RealmObjectProxy: the interface of generated managed proxies. The in-memory stand-in makes no proxies.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
