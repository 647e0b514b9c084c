/*
 * Stand-in for io.realm.Sort (Realm Java 0.88): the order RealmQuery.findAllSorted uses.
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
