// Stand-in for io.realm.RealmChangeListener of Realm Java: the real library's native core cannot load
// on this JVM, so this in-memory replacement serves the app (see Realm.java).
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
