// Stand-in for io.realm.CompactOnLaunchCallback of Realm Java: the real library's native core cannot
// load on this JVM, so this in-memory replacement serves the app (see Realm.java). An in-memory store
// has nothing to compact, so the callback is kept but never asked.
package io.realm;

public interface CompactOnLaunchCallback {
    boolean shouldCompact(long totalBytes, long usedBytes);
}
