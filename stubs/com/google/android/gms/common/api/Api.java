/*
 * Stand-in for play-services-base's Api: names an API that a GoogleApiClient is built with
 * (here only Auth.GOOGLE_SIGN_IN_API).
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
