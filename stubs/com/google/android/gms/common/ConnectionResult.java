/*
 * Stand-in for play-services-base's ConnectionResult: why a GoogleApiClient could not connect.
 * The stand-in client always connects, so none is ever made by it.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
