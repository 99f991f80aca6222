/*
 * Stand-in for Firebase Realtime Database's DatabaseError. The in-memory tree never refuses a
 * read, so the only error it reports is an exception thrown by a transaction handler.
 */
package com.google.firebase.database;

public class DatabaseError {

    /** The code the real database uses when the app's own transaction code threw. */
    static final int USER_CODE_EXCEPTION = -11;

    private final int code;
    private final String message;
    private final Throwable cause;

    private DatabaseError(int code, String message, Throwable cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    static DatabaseError fromException(Throwable e) {
        return new DatabaseError(USER_CODE_EXCEPTION,
                "User code called from the Firebase Database runloop threw an exception: " + e, e);
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message, cause);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message + " (code " + code + ")";
    }
}
