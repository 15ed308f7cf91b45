// Stand-in for io.realm.RealmList of Realm Java: the real library's native core cannot load on this
// JVM, so this in-memory replacement serves the app (see Realm.java). A plain list of the linked
// objects; the store copies it when its owner is inserted.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }
}
