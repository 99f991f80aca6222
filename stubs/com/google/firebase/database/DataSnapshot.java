/*
 * Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging copy of the value at one
 * location of the in-memory tree, taken when the event was raised. Children come in the order of
 * the query that produced the snapshot (by key when there is none).
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object node;
    private final String orderByChild;

    DataSnapshot(DatabaseReference ref, Object node, String orderByChild) {
        this.ref = ref;
        this.node = node;
        this.orderByChild = orderByChild;
    }

    public boolean exists() {
        return node != null;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** The value as plain Java: a HashMap for a node with children, else String, Long, Double or Boolean. */
    public Object getValue() {
        return ValueMapper.toPlain(node);
    }

    /** The value converted to valueType: a model class is rebuilt through its setters and public fields. */
    public <T> T getValue(Class<T> valueType) {
        return ValueMapper.fromTree(node, valueType);
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            Map<String, Object> map = FirebaseDatabase.children(node);
            for (String key : Query.orderedKeys(map, orderByChild)) {
                children.add(new DataSnapshot(ref.child(key), map.get(key), null));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + node + " }";
    }
}
