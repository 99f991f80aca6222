/*
 * Stand-in for Firebase Realtime Database's DatabaseException: thrown for values the database
 * cannot store or convert, and handed out by DatabaseError.toException().
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    DatabaseException(String message) {
        super(message);
    }

    DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
