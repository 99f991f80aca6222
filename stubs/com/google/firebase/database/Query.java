/*
 * Stand-in for Firebase Realtime Database's Query: a location of the in-memory tree, optionally
 * ordered by one child's value, that listeners are attached to. Order is the real database's:
 * missing values first, then false, true, numbers, strings and nodes with children; ties, and
 * queries with no orderByChild, go by key (keys that are 32-bit integers first, numerically,
 * then the rest as strings).
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    final String orderByChild;

    Query(FirebaseDatabase database, List<String> path, String orderByChild) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
    }

    /** Children are ordered by the value at path under each child (a key or "a/b"). */
    public Query orderByChild(String path) {
        if (path == null) {
            throw new NullPointerException("Key can't be null");
        }
        List<String> segments = FirebaseDatabase.parsePath(path);
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("Can't use empty path, use orderByValue() instead!");
        }
        return new Query(database, this.path, joinPath(segments));
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    /** Calls the listener once, later on the main thread, with the value at this query. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addValueListener(this, listener, true);
    }

    /** Calls the listener later on the main thread with the current value, then after each change. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addValueListener(this, listener, false);
        return listener;
    }

    /** Later on the main thread: onChildAdded for each existing child in order, then every change. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildListener(this, listener);
        return listener;
    }

    /** No further calls reach the listener, not even ones already waiting on the main thread. */
    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(this, listener, false);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(this, listener, true);
    }

    DataSnapshot snapshot(Object node) {
        return new DataSnapshot(getRef(), node, orderByChild);
    }

    @Override
    public String toString() {
        return "/" + joinPath(path) + (orderByChild == null ? "" : " ordered by " + orderByChild);
    }

    static String joinPath(List<String> segments) {
        StringBuilder sb = new StringBuilder();
        for (String segment : segments) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(segment);
        }
        return sb.toString();
    }

    /** The keys of a node's children in the order of a query ordered by orderByChild (null: by key). */
    static List<String> orderedKeys(final Map<String, Object> children, final String orderByChild) {
        List<String> keys = new ArrayList<>(children.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                if (orderByChild != null) {
                    int c = compareValues(sortValue(children.get(a), orderByChild),
                            sortValue(children.get(b), orderByChild));
                    if (c != 0) {
                        return c;
                    }
                }
                return compareKeys(a, b);
            }
        });
        return keys;
    }

    /** The value a child is sorted by: the node at orderByChild under it, or null. */
    static Object sortValue(Object child, String orderByChild) {
        return FirebaseDatabase.nodeAt(child, FirebaseDatabase.parsePath(orderByChild));
    }

    static int compareKeys(String a, String b) {
        Integer ia = asIntKey(a);
        Integer ib = asIntKey(b);
        if (ia != null && ib != null) {
            return ia.compareTo(ib);
        }
        if (ia != null) {
            return -1;
        }
        if (ib != null) {
            return 1;
        }
        return a.compareTo(b);
    }

    private static Integer asIntKey(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) {
            return null;
        }
        long value = Long.parseLong(key);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            return null;
        }
        return (int) value;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof String) {
            return 3;
        }
        return 4;
    }

    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return ra < rb ? -1 : 1;
        }
        switch (ra) {
            case 1:
                return ((Boolean) a).compareTo((Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) {
                    return ((Long) a).compareTo((Long) b);
                }
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((String) a).compareTo((String) b);
            default:
                return 0;
        }
    }
}
