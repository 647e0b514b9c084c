/*
 * Stand-in for io.realm.Realm (Realm Java 0.88), keeping the members the app calls. No served
 * Realm build runs on a JVM (it needs its native library), so this stand-in stores objects in
 * memory for the life of the process: one store per realm path (files directory and realm name,
 * "default.realm" unless named), holding a list of objects per model class. Every Realm opened
 * with the same path sees the same objects, and as with the real one a thread gets the same Realm
 * instance each time it opens the same path.
 */
package io.realm;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class Realm {

    /** Realm path -> its objects. */
    private static final Map<String, Store> STORES = new HashMap<>();

    /** Realm path -> the Realm this thread has open on it. */
    private static final ThreadLocal<Map<String, Realm>> OPEN = new ThreadLocal<Map<String, Realm>>() {
        @Override
        protected Map<String, Realm> initialValue() {
            return new HashMap<>();
        }
    };

    private final RealmConfiguration configuration;
    private final Store store;
    private boolean inTransaction;

    private Realm(RealmConfiguration configuration, Store store) {
        this.configuration = configuration;
        this.store = store;
    }

    /**
     * Opens the default realm, "default.realm".
     */
    public static Realm getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        return getInstance(new RealmConfiguration.Builder(context).build());
    }

    /**
     * Opens the realm the configuration names. A schema version other than the one the realm was
     * last opened with wipes it when the configuration says deleteRealmIfMigrationNeeded, and is
     * refused otherwise.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        Store store;
        String path = configuration.getPath();
        synchronized (STORES) {
            String name = configuration.getRealmFileName();
            store = STORES.get(path);
            if (store == null) {
                store = new Store(configuration.getSchemaVersion());
                STORES.put(path, store);
            } else if (store.schemaVersion != configuration.getSchemaVersion()) {
                if (!configuration.shouldDeleteRealmIfMigrationNeeded()) {
                    throw new IllegalStateException("Realm '" + name + "' has schema version "
                            + store.schemaVersion + " and needs a migration to version "
                            + configuration.getSchemaVersion());
                }
                synchronized (store) {
                    store.objects.clear();
                    store.schemaVersion = configuration.getSchemaVersion();
                }
            }
        }
        Realm realm = OPEN.get().get(path);
        if (realm == null || realm.store != store) {
            realm = new Realm(configuration, store);
            OPEN.get().put(path, realm);
        }
        return realm;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Makes a new object of the model class (its fields at their defaults) and adds it to the
     * realm at once, so queries made later in the same transaction see it.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        E object;
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an object of " + clazz.getName(), e);
        }
        synchronized (store) {
            store.listOf(clazz).add(object);
        }
        return object;
    }

    /**
     * Starts a write transaction; as with a real Realm, a writer on another thread waits until
     * this one commits.
     */
    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + configuration.getRealmFileName());
        }
        store.writeLock.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        inTransaction = false;
        store.writeLock.unlock();
    }

    /**
     * Brings this Realm up to date with other instances; the in-memory store is always current,
     * so this only checks that no transaction is open.
     */
    public void refresh() {
        if (inTransaction) {
            throw new IllegalStateException("Cannot refresh inside of a transaction.");
        }
    }

    void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /** A copy of the objects of the class, in the order they were created. */
    <E extends RealmObject> List<E> objectsOf(Class<E> clazz) {
        synchronized (store) {
            return new ArrayList<>(store.listOf(clazz));
        }
    }

    <E extends RealmObject> void remove(Class<E> clazz, List<E> objects) {
        synchronized (store) {
            List<E> list = store.listOf(clazz);
            for (Object object : objects) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) == object) {
                        list.remove(i);
                        break;
                    }
                }
            }
        }
    }

    private static final class Store {
        final Map<Class<?>, List<RealmObject>> objects = new HashMap<>();
        final ReentrantLock writeLock = new ReentrantLock();
        long schemaVersion;

        Store(long schemaVersion) {
            this.schemaVersion = schemaVersion;
        }

        @SuppressWarnings("unchecked")
        <E extends RealmObject> List<E> listOf(Class<E> clazz) {
            List<RealmObject> list = objects.get(clazz);
            if (list == null) {
                list = new ArrayList<>();
                objects.put(clazz, list);
            }
            return (List<E>) (List<?>) list;
        }
    }
}
