/*
 * Stand-in for io.realm.Realm (Realm Java 0.88), with the members the app calls. No served Realm
 * build runs on a JVM (it needs its native library), so this one keeps the objects in memory for
 * the life of the process: one store per realm path (the files directory and the realm's name),
 * holding the objects of each model class in the order they were made.
 */
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class Realm {

    private static final Map<String, Realm> REALMS = new HashMap<>();

    private final Map<Class<?>, List<RealmObject>> objects = new HashMap<>();
    /** Write transactions of all threads take turns, as in the real Realm. */
    private final ReentrantLock writeLock = new ReentrantLock();

    /** The default realm, "default.realm". */
    public static Realm getInstance(Context context) {
        return getInstance(new RealmConfiguration.Builder(context).build());
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (REALMS) {
            Realm realm = REALMS.get(configuration.getPath());
            if (realm == null) {
                realm = new Realm();
                REALMS.put(configuration.getPath(), realm);
            }
            return realm;
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** A new object of the model class, its fields at their defaults, added to the realm at once. */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        // This works outside a write transaction, unlike the real Realm, which throws
        // IllegalStateException.
        try {
            E object = clazz.newInstance();
            synchronized (objects) {
                listOf(clazz).add(object);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an object of " + clazz.getName(), e);
        }
    }

    /**
     * The same thread can begin again while in a transaction, unlike the real Realm, which throws
     * IllegalStateException.
     */
    public void beginTransaction() {
        writeLock.lock();
    }

    public void commitTransaction() {
        writeLock.unlock();
    }

    /** Brings this instance up to date; the in-memory store always is. */
    public void refresh() {
    }

    /** Gives back a reference taken by getInstance; the store stays, as a realm's file would. */
    public void close() {
    }

    /** A copy of the objects of the class, in the order they were made. */
    <E extends RealmObject> List<E> objectsOf(Class<E> clazz) {
        synchronized (objects) {
            return new ArrayList<>(listOf(clazz));
        }
    }

    void remove(Class<?> clazz, List<? extends RealmObject> removed) {
        synchronized (objects) {
            listOf(clazz).removeAll(removed);
        }
    }

    @SuppressWarnings("unchecked")
    private <E> List<E> listOf(Class<?> clazz) {
        List<RealmObject> list = objects.get(clazz);
        if (list == null) {
            list = new ArrayList<>();
            objects.put(clazz, list);
        }
        return (List<E>) list;
    }
}
