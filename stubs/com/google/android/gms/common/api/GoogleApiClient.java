/*
 * Stand-in for play-services-base's GoogleApiClient, for Google sign-in only. There is no Google
 * Play services process to connect to: the client records what it was built with and counts as
 * connected, so onConnectionFailed is never called.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
        }

        /** Ties the client to the activity's lifecycle; the stand-in client needs no connecting. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(apis);
        }
    }

    private final List<Api> apis;

    private GoogleApiClient(List<Api> apis) {
        this.apis = new ArrayList<>(apis);
    }

    @Override
    public String toString() {
        return "GoogleApiClient" + apis;
    }
}
