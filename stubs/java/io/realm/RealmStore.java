// Part of the stand-in for Realm Java (see Realm.java): the real library's native core cannot load on
// this JVM. One RealmStore holds the objects of one Realm file in memory, table by table, and tells
// the change listeners of live results about committed changes.
package io.realm;

import android.os.Handler;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class RealmStore {
    /**
     * The configuration's path only serves as a key into this static map. Realm Java writes the
     * objects to the file at that path. These stores are kept in memory only, so their objects are
     * lost when the process ends.
     */
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    private final Map<Class<?>, List<RealmModel>> tables = new LinkedHashMap<>();
    private final Set<Object> rows = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<Registration> registrations = new ArrayList<>();
    private final Set<Class<?>> changed = new HashSet<>();
    private Map<Class<?>, List<RealmModel>> savedTables;
    private Map<Object, Object[]> savedValues;
    int version;

    static synchronized RealmStore forPath(String path) {
        RealmStore store = STORES.get(path);
        if (store == null) {
            store = new RealmStore();
            STORES.put(path, store);
        }
        return store;
    }

    synchronized boolean contains(Object row) {
        return rows.contains(row);
    }

    synchronized List<RealmModel> table(Class<?> clazz) {
        List<RealmModel> table = tables.get(clazz);
        return table != null ? new ArrayList<>(table) : new ArrayList<>();
    }

    // ---- transactions ----

    synchronized void begin() {
        savedTables = new LinkedHashMap<>();
        savedValues = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmModel>> entry : tables.entrySet()) {
            savedTables.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            for (RealmModel row : entry.getValue()) {
                savedValues.put(row, values(row));
            }
        }
        changed.clear();
    }

    synchronized void rollback() {
        tables.clear();
        tables.putAll(savedTables);
        rows.clear();
        for (List<RealmModel> table : tables.values()) {
            for (RealmModel row : table) {
                rows.add(row);
                Object[] values = savedValues.get(row);
                List<Field> fields = fields(row.getClass());
                for (int i = 0; i < fields.size(); i++) {
                    set(fields.get(i), row, values[i]);
                }
            }
        }
        savedTables = null;
        savedValues = null;
        changed.clear();
        version++;
    }

    /** Ends the transaction and posts the change to the listeners of results over changed tables. */
    synchronized void commit() {
        savedTables = null;
        savedValues = null;
        for (Registration registration : new ArrayList<>(registrations)) {
            if (changed.contains(registration.results.clazz)) {
                registration.handler.post(() -> {
                    if (isRegistered(registration)) {
                        registration.listener.onChange(registration.results);
                    }
                });
            }
        }
        changed.clear();
    }

    // ---- writes ----

    /** Copies the object (and every object it links to) into the store; see Realm.insertOrUpdate. */
    synchronized RealmModel insertOrUpdate(RealmModel object, Map<Object, RealmModel> done) {
        if (rows.contains(object)) {
            return object;
        }
        RealmModel copied = done.get(object);
        if (copied != null) {
            return copied;
        }
        Class<?> clazz = object.getClass();
        Field primaryKey = primaryKey(clazz);
        RealmModel managed = null;
        List<RealmModel> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        if (primaryKey != null) {
            Object key = get(primaryKey, object);
            for (RealmModel row : table) {
                if (Objects.equals(key, get(primaryKey, row))) {
                    managed = row;
                    break;
                }
            }
        }
        if (managed == null) {
            managed = newInstance(clazz);
            table.add(managed);
            rows.add(managed);
            if (managed instanceof RealmObject) {
                ((RealmObject) managed).realmStore = this;
            }
        }
        done.put(object, managed);
        for (Field field : fields(clazz)) {
            Object value = get(field, object);
            if (value instanceof RealmModel) {
                value = insertOrUpdate((RealmModel) value, done);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (RealmList<?>) value) {
                    list.add(element instanceof RealmModel ? insertOrUpdate((RealmModel) element, done) : element);
                }
                value = list;
            }
            set(field, managed, value);
        }
        changed.add(clazz);
        version++;
        return managed;
    }

    /** An unmanaged deep copy of a stored object; see Realm.copyFromRealm. */
    @SuppressWarnings("unchecked")
    synchronized <E> E copyOut(E object, Map<Object, Object> done) {
        Object copied = done.get(object);
        if (copied != null) {
            return (E) copied;
        }
        Class<?> clazz = object.getClass();
        RealmModel copy = newInstance(clazz);
        done.put(object, copy);
        for (Field field : fields(clazz)) {
            Object value = get(field, object);
            if (value instanceof RealmModel) {
                value = copyOut(value, done);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (RealmList<?>) value) {
                    list.add(element instanceof RealmModel ? copyOut(element, done) : element);
                }
                value = list;
            }
            set(field, copy, value);
        }
        return (E) copy;
    }

    /** Deletes the rows and, as Realm does, drops every link that pointed at them. */
    synchronized boolean delete(Class<?> clazz, List<?> doomed) {
        List<RealmModel> table = tables.get(clazz);
        if (table == null || doomed.isEmpty()) {
            return false;
        }
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        gone.addAll(doomed);
        table.removeIf(gone::contains);
        rows.removeAll(gone);
        changed.add(clazz);
        for (Map.Entry<Class<?>, List<RealmModel>> entry : tables.entrySet()) {
            for (RealmModel row : entry.getValue()) {
                for (Field field : fields(entry.getKey())) {
                    Object value = get(field, row);
                    if (value != null && gone.contains(value)) {
                        set(field, row, null);
                        changed.add(entry.getKey());
                    } else if (value instanceof RealmList && ((RealmList<?>) value).removeIf(gone::contains)) {
                        changed.add(entry.getKey());
                    }
                }
            }
        }
        version++;
        return true;
    }

    // ---- change listeners ----

    synchronized void addListener(RealmResults<?> results, RealmChangeListener<?> listener, Handler handler) {
        registrations.add(new Registration(results, listener, handler));
    }

    synchronized void removeListener(RealmResults<?> results, RealmChangeListener<?> listener) {
        registrations.removeIf(r -> r.results == results && (listener == null || r.listener == listener));
    }

    private synchronized boolean isRegistered(Registration registration) {
        return registrations.contains(registration);
    }

    private static final class Registration {
        final RealmResults results;
        final RealmChangeListener listener;
        final Handler handler;

        Registration(RealmResults<?> results, RealmChangeListener<?> listener, Handler handler) {
            this.results = results;
            this.listener = listener;
            this.handler = handler;
        }
    }

    // ---- reflection ----

    /** The stored fields: not static, not transient, not @Ignore, up to RealmObject. */
    static synchronized List<Field> fields(Class<?> clazz) {
        List<Field> fields = FIELDS.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            FIELDS.put(clazz, fields);
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            RealmField realmField = field.getAnnotation(RealmField.class);
            if (field.getName().equals(name) || (realmField != null && realmField.name().equals(name))) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    private static Object[] values(Object row) {
        List<Field> fields = fields(row.getClass());
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = get(fields.get(i), row);
        }
        return values;
    }

    static Object get(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object row, Object value) {
        try {
            field.set(row, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RealmModel newInstance(Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmModel) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Class " + clazz.getName() + " needs a no-argument constructor.", e);
        }
    }
}
