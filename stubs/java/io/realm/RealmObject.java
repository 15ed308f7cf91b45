// Stand-in for io.realm.RealmObject of Realm Java: the real library's native core cannot load on this
// JVM, so this in-memory replacement serves the app (see Realm.java). Only the members the app calls.
package io.realm;

public abstract class RealmObject implements RealmModel {
    /** The store that holds this object, or null while it is unmanaged. */
    transient RealmStore realmStore;

    /**
     * An unmanaged object is always valid; a managed one stops being valid once it is deleted.
     */
    public final boolean isValid() {
        return realmStore == null || realmStore.contains(this);
    }

    public final boolean isManaged() {
        return realmStore != null;
    }
}
