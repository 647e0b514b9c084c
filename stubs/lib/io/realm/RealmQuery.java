/*
 * Stand-in for io.realm.RealmQuery (Realm Java 0.88), keeping the members the app calls:
 * findAllSorted and max over the objects the stand-in Realm holds in memory, by the value of the
 * named field of the model class.
 */
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * All objects of the class, sorted by the field; objects whose value is null come first in
     * ascending order.
     */
    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        final FieldReader reader = new FieldReader(clazz, fieldName);
        List<E> objects = realm.objectsOf(clazz);
        Comparator<E> comparator = new Comparator<E>() {
            @Override
            public int compare(E a, E b) {
                return compareValues(reader.read(a), reader.read(b));
            }
        };
        if (sortOrder == Sort.DESCENDING) {
            comparator = Collections.reverseOrder(comparator);
        }
        Collections.sort(objects, comparator);
        return new RealmResults<>(realm, clazz, objects);
    }

    /**
     * The largest value of a numeric field (a Long for whole-number fields, a Double otherwise),
     * or null when no object has a value.
     */
    public Number max(String fieldName) {
        FieldReader reader = new FieldReader(clazz, fieldName);
        Number max = null;
        for (E object : realm.objectsOf(clazz)) {
            Object value = reader.read(object);
            if (value == null) {
                continue;
            }
            if (!(value instanceof Number)) {
                throw new IllegalArgumentException("Field '" + fieldName + "' of " + clazz.getSimpleName() + " is not a number");
            }
            Number number = (Number) value;
            Number candidate = isWhole(number) ? (Number) Long.valueOf(number.longValue()) : (Number) Double.valueOf(number.doubleValue());
            if (max == null || compareValues(candidate, max) > 0) {
                max = candidate;
            }
        }
        return max;
    }

    private static boolean isWhole(Number number) {
        return number instanceof Long || number instanceof Integer
                || number instanceof Short || number instanceof Byte;
    }

    /** Orders two field values, null first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            Number na = (Number) a;
            Number nb = (Number) b;
            if (isWhole(na) && isWhole(nb)) {
                return Long.compare(na.longValue(), nb.longValue());
            }
            return Double.compare(na.doubleValue(), nb.doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    /**
     * Reads a named field of a model class: the field itself, or its getter when the class has no
     * field of that name.
     */
    private static final class FieldReader {
        private final Field field;
        private final Method getter;
        private final String fieldName;

        FieldReader(Class<?> clazz, String fieldName) {
            this.fieldName = fieldName;
            Field found = null;
            for (Class<?> c = clazz; c != null && c != RealmObject.class && found == null; c = c.getSuperclass()) {
                try {
                    found = c.getDeclaredField(fieldName);
                } catch (NoSuchFieldException ignored) {
                    // look in the superclass
                }
            }
            Method foundGetter = null;
            if (found == null && fieldName != null && !fieldName.isEmpty()) {
                String suffix = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
                for (String name : new String[]{"get" + suffix, "is" + suffix}) {
                    try {
                        foundGetter = clazz.getMethod(name);
                        break;
                    } catch (NoSuchMethodException ignored) {
                        // try the next form
                    }
                }
            }
            if (found == null && foundGetter == null) {
                throw new IllegalArgumentException("Field name '" + fieldName + "' does not exist.");
            }
            if (found != null) {
                found.setAccessible(true);
            }
            this.field = found;
            this.getter = foundGetter;
        }

        Object read(Object object) {
            try {
                return field != null ? field.get(object) : getter.invoke(object);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not read field '" + fieldName + "'", e);
            }
        }
    }
}
