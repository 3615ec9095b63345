// Stand-in for Play services' GoogleApiClient, which connects only through the Play services app:
// this one connects to the Play Games stand-in, com.google.android.gms.games.Games. A client whose
// APIs and scopes the player hasn't consented to fails with a consent screen as its resolution;
// the connect that follows that screen's OK grants them. Callbacks arrive on the main looper.
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.request.Requests;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient {
    /**
     * Unlike Play services, whose ConnectionCallbacks also declares onConnectionSuspended(int),
     * this interface has only onConnected.
     */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            client.context = context;
            client.callbacks = callbacks;
            client.failedListener = failedListener;
        }

        public Builder addApi(Object api) {
            client.requested.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            client.requested.add(scope);
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    private Context context;
    private ConnectionCallbacks callbacks;
    private OnConnectionFailedListener failedListener;
    private final Set<Object> requested = new HashSet<Object>();
    private boolean connected, connecting, resolving;

    public void connect() {
        if (connected || connecting)
            return;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!connecting)
                return;
            connecting = false;
            if (resolving || Games.granted.containsAll(requested)) {
                resolving = false;
                Games.granted.addAll(requested);
                connected = true;
                // This always passes a Bundle holding the waiting requests, whereas Play services
                // may pass a null hint.
                Bundle hint = new Bundle();
                hint.putSerializable(Requests.EXTRA_REQUESTS, new ArrayList<Object>(Games.Requests.waiting));
                callbacks.onConnected(hint);
            } else {
                resolving = true;
                Intent consent = new Intent("com.google.android.gms.games.SIGN_IN");
                failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                        PendingIntent.getActivity(context, 0, consent, PendingIntent.FLAG_IMMUTABLE)));
            }
        });
    }

    public void disconnect() {
        connected = connecting = resolving = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
