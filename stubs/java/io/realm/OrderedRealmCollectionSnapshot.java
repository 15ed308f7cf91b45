// Stand-in for io.realm.OrderedRealmCollectionSnapshot of Realm Java: the real library's native core
// cannot load on this JVM, so this in-memory replacement serves the app (see Realm.java). A fixed
// copy of the rows of a RealmResults at the time it was taken.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class OrderedRealmCollectionSnapshot<E> extends AbstractList<E> {
    private final List<E> rows;

    OrderedRealmCollectionSnapshot(List<E> rows) {
        this.rows = new ArrayList<>(rows);
    }

    public E first() {
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return rows.get(0);
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }
}
