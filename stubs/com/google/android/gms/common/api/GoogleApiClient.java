/*
 * Stand-in: Google Play services' client. Connecting succeeds at once (the stand-in has nothing
 * to reach) and tells the connection callbacks.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<ConnectionCallbacks> connectionCallbacks;
    private final Map<Api<?>, Object> apis;
    private boolean connected;

    GoogleApiClient(Builder builder) {
        connectionCallbacks = builder.connectionCallbacks;
        apis = builder.apis;
    }

    /** The options that were added with api, or null. */
    public Object getApiOptions(Api<?> api) {
        return apis.get(api);
    }

    /**
     * Each call here runs onConnected again, even when already connected; Play services' client
     * does nothing on connect while it is connected or connecting.
     */
    public void connect() {
        connected = true;
        for (ConnectionCallbacks callbacks : connectionCallbacks) {
            callbacks.onConnected(null);
        }
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final Map<Api<?>, Object> apis = new LinkedHashMap<>();

        /**
         * The context is ignored here; Play services' builder needs it to reach the service.
         */
        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /** Connecting never fails here, so listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
