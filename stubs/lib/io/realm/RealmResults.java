/*
 * Stand-in for io.realm.RealmResults (Realm Java 0.88), with the members the app calls. As in 0.88
 * it is a List; it holds the objects a query found in the stand-in Realm, in the query's order.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<E> objects;

    RealmResults(Realm realm, Class<E> clazz, List<E> objects) {
        this.realm = realm;
        this.clazz = clazz;
        this.objects = new ArrayList<>(objects);
    }

    @Override
    public E get(int location) {
        return objects.get(location);
    }

    @Override
    public int size() {
        return objects.size();
    }

    /** Waits for an asynchronous query; the stand-in's queries are done at once. */
    public boolean load() {
        return true;
    }

    /** Deletes these objects from the Realm. */
    @Override
    public void clear() {
        realm.remove(clazz, objects);
        objects.clear();
    }
}
