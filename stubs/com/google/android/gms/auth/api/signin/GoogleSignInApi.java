/*
 * Stand-in for play-services-auth's GoogleSignInApi. The stand-in signs nobody in to a Google
 * account (FirebaseAuth signs in anonymously), so signing out of Google has nothing to undo.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {

    public GoogleSignInApi() {
    }

    /** Signs the client's Google account out of this app: with no account, nothing to do. */
    public void signOut(GoogleApiClient client) {
    }
}
