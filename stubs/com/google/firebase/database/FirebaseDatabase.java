/*
 * Stand-in for Firebase Realtime Database's FirebaseDatabase (firebase-database). There is no
 * server: one in-memory JSON tree per process takes its place, shared by every getInstance()
 * caller. A node is a Map (String -> node) with at least one child, or a String, Long, Double or
 * Boolean leaf. Writes build new maps along their path and never change a map in place, so a
 * snapshot handed out earlier stays as it was.
 *
 * Listeners are called on the main thread through a Handler on the main Looper, never inside the
 * call that registers them or that writes: each registration or write posts one Runnable per
 * listener. Under Robolectric's paused looper those run when the test idles the main looper.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** Push keys use these 64 characters, listed in ascending character order. */
    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private long lastPushStamp;
    private final Random random = new Random();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    /** Accepted; the tree lives in memory for the life of the process either way. */
    public void setPersistenceEnabled(boolean isEnabled) {
    }

    /**
     * For tests (Robolectric keeps static state between tests in one JVM): empties the tree and
     * drops every listener, so callbacks already posted to the main thread do nothing.
     */
    public static void resetForTests() {
        synchronized (INSTANCE) {
            for (Registration r : INSTANCE.registrations) {
                r.active = false;
            }
            INSTANCE.registrations.clear();
            INSTANCE.root = null;
        }
    }

    // ---- the tree ----

    synchronized Object read(List<String> path) {
        return nodeAt(root, path);
    }

    /** Puts node (a tree value, null to remove) at path, then tells the listeners what changed. */
    synchronized void write(List<String> path, Object node) {
        root = replace(root, path, 0, node);
        for (Registration r : registrations) {
            if (r.once || !r.active) {
                continue;
            }
            Object before = r.lastNode;
            Object now = nodeAt(root, r.query.path);
            if (now == before) {
                continue;
            }
            r.lastNode = now;
            List<Runnable> events = r.childListener != null
                    ? childEvents(r, before, now)
                    : valueEvents(r, before, now);
            if (!events.isEmpty()) {
                dispatch(r, events);
            }
        }
    }

    synchronized String nextPushKey() {
        // A microsecond-like stamp that always grows, in 12 fixed-width characters, so string
        // order is creation order; 8 random characters follow.
        long stamp = Math.max(System.currentTimeMillis() * 1000L, lastPushStamp + 1);
        lastPushStamp = stamp;
        char[] key = new char[20];
        for (int i = 11; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (stamp & 63));
            stamp >>>= 6;
        }
        for (int i = 12; i < key.length; i++) {
            key[i] = PUSH_CHARS.charAt(random.nextInt(64));
        }
        return new String(key);
    }

    static Object nodeAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    private static Object replace(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        Map<String, Object> map = new HashMap<>(children(node));
        String key = path.get(depth);
        Object child = replace(map.get(key), path, depth + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        // A node left without children is gone, as on the server.
        return map.isEmpty() ? null : Collections.unmodifiableMap(map);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    /** Splits "a/b/c" into its keys, checking each as the real database does. */
    static List<String> parsePath(String pathString) {
        List<String> segments = new ArrayList<>();
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            ValueMapper.checkKey(segment, pathString);
            segments.add(segment);
        }
        return segments;
    }

    // ---- listeners ----

    static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        volatile boolean active = true;
        /** The node this listener was last told about. */
        Object lastNode;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener,
                     boolean once) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.once = once;
        }
    }

    synchronized void addValueListener(Query query, final ValueEventListener listener, boolean once) {
        final Registration r = new Registration(query, listener, null, once);
        r.lastNode = nodeAt(root, query.path);
        registrations.add(r);
        final DataSnapshot snapshot = query.snapshot(r.lastNode);
        if (once) {
            post(new Runnable() {
                @Override
                public void run() {
                    synchronized (FirebaseDatabase.this) {
                        if (!r.active) {
                            return;
                        }
                        r.active = false;
                        registrations.remove(r);
                    }
                    listener.onDataChange(snapshot);
                }
            });
        } else {
            List<Runnable> events = new ArrayList<>();
            events.add(new Runnable() {
                @Override
                public void run() {
                    listener.onDataChange(snapshot);
                }
            });
            dispatch(r, events);
        }
    }

    synchronized void addChildListener(Query query, ChildEventListener listener) {
        Registration r = new Registration(query, null, listener, false);
        r.lastNode = nodeAt(root, query.path);
        registrations.add(r);
        List<Runnable> events = childEvents(r, null, r.lastNode);
        if (!events.isEmpty()) {
            dispatch(r, events);
        }
    }

    synchronized void removeListener(Query query, Object listener, boolean childListener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            Object registered = childListener ? r.childListener : r.valueListener;
            if (registered == listener && r.query.path.equals(query.path)) {
                r.active = false;
                it.remove();
            }
        }
    }

    private List<Runnable> valueEvents(Registration r, Object before, Object now) {
        List<Runnable> events = new ArrayList<>();
        if (before == null ? now != null : !before.equals(now)) {
            final ValueEventListener listener = r.valueListener;
            final DataSnapshot snapshot = r.query.snapshot(now);
            events.add(new Runnable() {
                @Override
                public void run() {
                    listener.onDataChange(snapshot);
                }
            });
        }
        return events;
    }

    /**
     * The child events that take a listener told about "before" to "now": removals, then
     * additions and moves in the new order, then changes. Each previousChildName refers to the
     * order the listener has after the events before it, so a list kept by applying them one by
     * one (as FirebaseUI's FirebaseArray does) ends in the new order.
     */
    private List<Runnable> childEvents(Registration r, Object before, Object now) {
        final ChildEventListener listener = r.childListener;
        String orderBy = r.query.orderByChild;
        DatabaseReference ref = r.query.getRef();
        Map<String, Object> oldChildren = children(before);
        Map<String, Object> newChildren = children(now);
        List<String> oldOrder = Query.orderedKeys(oldChildren, orderBy);
        List<String> newOrder = Query.orderedKeys(newChildren, orderBy);
        List<Runnable> events = new ArrayList<>();

        // The listener's view of the order, kept in step with the events.
        List<String> seen = new ArrayList<>(oldOrder);
        for (String key : oldOrder) {
            if (!newChildren.containsKey(key)) {
                final DataSnapshot snapshot = new DataSnapshot(ref.child(key), oldChildren.get(key), null);
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildRemoved(snapshot);
                    }
                });
                seen.remove(key);
            }
        }

        // In the new order each added or re-sorted child is placed right after its new
        // predecessor, which is already in place by then; the untouched children keep their
        // relative order, so the result is the new order.
        for (int i = 0; i < newOrder.size(); i++) {
            String key = newOrder.get(i);
            final String previous = i == 0 ? null : newOrder.get(i - 1);
            final DataSnapshot snapshot = new DataSnapshot(ref.child(key), newChildren.get(key), null);
            if (!oldChildren.containsKey(key)) {
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildAdded(snapshot, previous);
                    }
                });
                seen.add(seen.indexOf(previous) + 1, key);
            } else if (orderBy != null && Query.compareValues(
                    Query.sortValue(oldChildren.get(key), orderBy),
                    Query.sortValue(newChildren.get(key), orderBy)) != 0) {
                int at = seen.indexOf(key);
                String seenPrevious = at == 0 ? null : seen.get(at - 1);
                if (previous == null ? seenPrevious != null : !previous.equals(seenPrevious)) {
                    events.add(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChildMoved(snapshot, previous);
                        }
                    });
                    seen.remove(at);
                    seen.add(seen.indexOf(previous) + 1, key);
                }
            }
        }

        for (int i = 0; i < newOrder.size(); i++) {
            String key = newOrder.get(i);
            if (oldChildren.containsKey(key) && !oldChildren.get(key).equals(newChildren.get(key))) {
                final String previous = i == 0 ? null : newOrder.get(i - 1);
                final DataSnapshot snapshot = new DataSnapshot(ref.child(key), newChildren.get(key), null);
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildChanged(snapshot, previous);
                    }
                });
            }
        }
        return events;
    }

    /** Posts the events for one listener; they stop as soon as the listener is removed. */
    private void dispatch(final Registration r, final List<Runnable> events) {
        post(new Runnable() {
            @Override
            public void run() {
                for (Runnable event : events) {
                    if (!r.active) {
                        return;
                    }
                    event.run();
                }
            }
        });
    }

    /** The one place that hands work to the main thread. */
    void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
