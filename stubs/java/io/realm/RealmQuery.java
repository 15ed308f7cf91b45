// Stand-in for io.realm.RealmQuery of Realm Java: the real library's native core cannot load on this
// JVM, so this in-memory replacement serves the app (see Realm.java). Conditions are joined with AND;
// fields are named by their Java name or their @RealmField name.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmModel> {
    private interface Condition {
        boolean matches(Object row);
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Condition> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return add(fieldName, v -> v instanceof String && value != null && ((String) v).startsWith(value));
    }

    private RealmQuery<E> add(String fieldName, java.util.function.Predicate<Object> test) {
        Field field = RealmStore.field(clazz, fieldName);
        conditions.add(row -> test.test(RealmStore.get(field, row)));
        return this;
    }

    /** Live results: they follow every later change of the store. */
    public RealmResults<E> findAll() {
        realm.checkOpen();
        return new RealmResults<>(realm, clazz, this);
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    @SuppressWarnings("unchecked")
    List<E> evaluate() {
        realm.checkOpen();
        List<E> rows = new ArrayList<>();
        for (RealmModel row : realm.store.table(clazz)) {
            boolean matches = true;
            for (Condition condition : conditions) {
                matches &= condition.matches(row);
            }
            if (matches) {
                rows.add((E) row);
            }
        }
        return rows;
    }
}
