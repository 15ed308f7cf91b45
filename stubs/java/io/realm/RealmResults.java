// Stand-in for io.realm.RealmResults of Realm Java: the real library's native core cannot load on
// this JVM, so this in-memory replacement serves the app (see Realm.java). Results are live: every
// read sees the store's current rows. Change listeners are called on the Looper of the thread that
// added them, after each commit that changed the queried class.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {
    private final Realm realm;
    final Class<E> clazz;
    private final RealmQuery<E> query;
    private List<E> rows;
    private int version = -1;

    RealmResults(Realm realm, Class<E> clazz, RealmQuery<E> query) {
        this.realm = realm;
        this.clazz = clazz;
        this.query = query;
    }

    private List<E> rows() {
        synchronized (realm.store) {
            if (rows == null || version != realm.store.version) {
                version = realm.store.version;
                rows = query.evaluate();
            }
            return rows;
        }
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    public E first() {
        List<E> current = rows();
        if (current.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return current.get(0);
    }

    public OrderedRealmCollectionSnapshot<E> createSnapshot() {
        return new OrderedRealmCollectionSnapshot<>(rows());
    }

    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        return realm.store.delete(clazz, rows());
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Realm cannot be automatically updated on a thread without a looper.");
        }
        realm.checkOpen();
        realm.store.addListener(this, listener, new Handler(looper));
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        realm.store.removeListener(this, listener);
    }

    public void removeAllChangeListeners() {
        realm.store.removeListener(this, null);
    }
}
