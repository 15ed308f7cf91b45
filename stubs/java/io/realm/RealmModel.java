// Stand-in for io.realm.RealmModel of Realm Java: the real library's native core cannot load on this
// JVM, so this in-memory replacement serves the app. Marker of the classes a Realm stores.
package io.realm;

public interface RealmModel {
}
