/*
 * Stand-in for Firebase Realtime Database's MutableData: the value a transaction handler reads
 * and replaces. It holds a tree value (maps, String, Long, Double, Boolean) like the database.
 */
package com.google.firebase.database;

public class MutableData {

    private Object node;

    MutableData(Object node) {
        this.node = node;
    }

    /** Converts the current value, as DataSnapshot.getValue(Class) does (a stored Long into Integer, ...). */
    public <T> T getValue(Class<T> valueType) {
        return ValueMapper.fromTree(node, valueType);
    }

    /** Replaces the value; null removes it. Takes the same values as DatabaseReference.setValue. */
    public void setValue(Object value) {
        node = ValueMapper.toTree(value);
    }

    Object getNode() {
        return node;
    }
}
