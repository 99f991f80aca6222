/*
 * Stand-in for firebase-auth's FirebaseUser: the user FirebaseAuth signed in. The stand-in's
 * users are anonymous, as after signInAnonymously(): a uid, no name and no photo.
 */
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /** Anonymous users have no display name. */
    public String getDisplayName() {
        return null;
    }

    /** Anonymous users have no photo. */
    public Uri getPhotoUrl() {
        return null;
    }
}
