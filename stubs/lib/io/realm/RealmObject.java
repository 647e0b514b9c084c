/*
 * Stand-in for io.realm.RealmObject (Realm Java 0.88). No served Realm build runs on a JVM, so
 * this stand-in keeps objects in memory (see Realm); model classes extend it as they do the real
 * one.
 */
package io.realm;

/**
 * Base class of the objects a Realm stores.
 */
public abstract class RealmObject {
}
