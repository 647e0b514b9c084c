/*
 * Stand-in for io.realm.RealmResults (Realm Java 0.88), keeping the members the app calls. As in
 * 0.88 it is a List (extends AbstractList); it holds the objects a query found in the stand-in
 * Realm's memory, in the query's order.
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

    /**
     * Waits for an asynchronous query to finish; the stand-in's queries run at once, so the
     * results are always loaded.
     */
    public boolean load() {
        return true;
    }

    /**
     * Deletes every object of these results from the Realm; needs a write transaction.
     */
    @Override
    public void clear() {
        realm.checkInTransaction();
        realm.remove(clazz, objects);
        objects.clear();
    }
}
