/*
 * Stand-in for Firebase Realtime Database's Transaction: the handler's doTransaction gets the
 * current value at the location; the value it returns through success() is written there.
 */
package com.google.firebase.database;

public class Transaction {

    public interface Handler {

        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData);
    }

    public static class Result {

        private final boolean success;
        private final Object node;

        private Result(boolean success, Object node) {
            this.success = success;
            this.node = node;
        }

        boolean isSuccess() {
            return success;
        }

        Object getNode() {
            return node;
        }
    }

    public static Result success(MutableData resultData) {
        return new Result(true, resultData.getNode());
    }

    private Transaction() {
    }
}
