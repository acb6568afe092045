// Stand-in for Google Play services' API client, written for this project.
// Connecting always succeeds at once and signs in as the builder's account (or one fixed local player).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks { void onConnected(Bundle connectionHint); }
    public interface OnConnectionFailedListener { void onConnectionFailed(ConnectionResult result); }

    public static class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private String accountName;

        public Builder(Context context) {
        }

        public Builder addApi(Api api) { return this; }
        public Builder addConnectionCallbacks(ConnectionCallbacks callback) { callbacks.add(callback); return this; }
        /** Never called back: the stand-in cannot fail to connect. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { return this; }
        public Builder setAccountName(String name) { accountName = name; return this; }
        public GoogleApiClient build() { return new GoogleApiClient(accountName, callbacks); }
    }

    private final String accountName;
    private final List<ConnectionCallbacks> callbacks;
    private volatile boolean connected;
    private volatile int connection;

    private GoogleApiClient(String accountName, List<ConnectionCallbacks> callbacks) {
        this.accountName = accountName;
        this.callbacks = new ArrayList<>(callbacks);
    }

    /** Connected from this call on; onConnected(null) is posted to the main thread. No-op when connected. */
    public synchronized void connect() {
        if (connected) {
            return;
        }
        connected = true;
        final int current = ++connection;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (int i = 0; connected && connection == current && i < callbacks.size(); i++) {
                callbacks.get(i).onConnected(null);
            }
        });
    }

    public synchronized void disconnect() { connected = false; }
    public boolean isConnected() { return connected; }
    /** Stand-in internal: the signed-in account, null for the fixed local player. */
    public String getAccountName() { return accountName; }
}
