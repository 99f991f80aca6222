/*
 * Stand-in for Firebase Realtime Database's DatabaseReference: a location of the in-memory tree
 * that is read and written in place of the server.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null);
    }

    /** The location at pathString ("a" or "a/b/c") under this one. */
    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.parsePath(pathString));
        return new DatabaseReference(database, Collections.unmodifiableList(childPath));
    }

    /** A new child location whose key is unique and sorts after every key push() gave before. */
    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    /**
     * Stores value here, replacing what was there: a Map, String, number, Boolean or model object
     * (its public getters and public fields, less @Exclude). null removes the node.
     * ServerValue.TIMESTAMP becomes the write time in milliseconds.
     */
    public void setValue(Object value) {
        database.write(path, ValueMapper.toTree(value));
    }

    /**
     * Runs handler.doTransaction on the current value now, writes the value it returns through
     * Transaction.success, and calls onComplete later on the main thread.
     */
    public void runTransaction(final Transaction.Handler handler) {
        MutableData data = new MutableData(database.read(path));
        Transaction.Result result = null;
        DatabaseError error = null;
        try {
            result = handler.doTransaction(data);
        } catch (RuntimeException e) {
            error = DatabaseError.fromException(e);
        }
        final boolean committed = error == null && result != null && result.isSuccess();
        if (committed) {
            database.write(path, result.getNode());
        }
        final DatabaseError finalError = error;
        final DataSnapshot snapshot = new DataSnapshot(this, database.read(path), null);
        database.post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(finalError, committed, snapshot);
            }
        });
    }

    /** The last part of the path, or null for the root. */
    String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }
}
