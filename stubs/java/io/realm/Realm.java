// Stand-in for io.realm.Realm of Realm Java (io.realm:realm-android-library). The real library is
// served on Maven Central, but its native core is built for Android devices and cannot load on this
// JVM. This small replacement keeps the objects of each Realm file in memory for the life of the
// process, with only the members the app calls: init, default and configured instances, write
// transactions (rolled back when they throw), insertOrUpdate (copies the object and every object it
// links to; a @PrimaryKey replaces the stored row with the same key), copyFromRealm, queries (where,
// equalTo, beginsWith, findAll, findFirst) with live results, deleteAllFromRealm, and change listeners posted to the listening thread's Looper after
// each commit.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.util.IdentityHashMap;

public class Realm implements Closeable {
    private static File filesDirectory;
    private static RealmConfiguration defaultConfiguration;

    final RealmStore store;
    private final RealmConfiguration configuration;
    private boolean inTransaction;
    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.forPath(configuration.getPath());
    }

    /**
     * Sets the default configuration to "default.realm" in the app's files directory. Unlike the real
     * library it takes a later call's context too, so each fresh app (e.g. each Robolectric test with
     * its own files directory) gets its own store.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        filesDirectory = context.getFilesDir();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static synchronized File filesDirectory() {
        if (filesDirectory == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return filesDirectory;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm(defaultConfiguration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        return new Realm(configuration);
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Runs the transaction under the store's lock; a throw rolls every change back and is passed on.
     */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        synchronized (store) {
            store.begin();
            inTransaction = true;
            try {
                transaction.execute(this);
            } catch (RuntimeException | Error e) {
                inTransaction = false;
                store.rollback();
                throw e;
            }
            inTransaction = false;
            store.commit();
        }
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /** Copies the object into the store; later changes to the given object are not stored. */
    public void insertOrUpdate(RealmModel object) {
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        store.insertOrUpdate(object, new IdentityHashMap<>());
    }

    /** An unmanaged copy of a stored object and of every object it links to. */
    public <E extends RealmModel> E copyFromRealm(E object) {
        checkOpen();
        if (object == null || !store.contains(object)) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return store.copyOut(object, new IdentityHashMap<>());
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }
}
