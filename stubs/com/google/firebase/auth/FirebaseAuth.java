/*
 * Stand-in for firebase-auth's FirebaseAuth. No account, no password and no server: signing in
 * anonymously makes a user with a fresh random uid at once, kept in this process until signOut().
 */
package com.google.firebase.auth;

import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Signs in at once and returns the user (the real call returns a Task). As with the real
     * FirebaseAuth, a user who is already signed in stays signed in; after signOut() the next call
     * makes a new user with a fresh uid.
     */
    public synchronized FirebaseUser signInAnonymously() {
        if (currentUser == null) {
            currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
        }
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
