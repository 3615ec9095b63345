/*
 * Wraps a GoogleApiClient for Play Games sign-in. setup builds the client and must come before any
 * other call that uses it. onStart connects unless a sign-out turned that off, and
 * beginUserInitiatedSignIn connects while noting that the player asked. A failed connect opens its
 * resolution under RC_RESOLVE only for a player-started sign-in, and the screen's OK reconnects.
 * Success resets the flags, keeps the hint's game requests and calls the listener.
 */
package com.belsarel.services.google;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.request.GameRequest;

import java.util.ArrayList;

/**
 * Signs the player in to Google Play Games: connects the client, opens the resolution of a failed
 * connection when the player started the sign-in, and tells the listener how it ended.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Bit flag tested against clientsToUse in setup: 1 adds the Games API and scope, while 0
     * builds a client with no API.
     */
    public static final int CLIENT_GAMES = 1;

    // Request code of the sign-in resolution screen
    static final int RC_RESOLVE = 9001;

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private Activity activity;
    private final int clientsToUse;
    private GoogleApiClient apiClient;
    private GameHelperListener listener;
    /**
     * Only signOut turns this off and onConnected turns it back on, so a sign-out stops automatic
     * connects until the player signs in again.
     */
    private boolean connectOnStart = true;
    /**
     * Decides whether a failed connect may open a resolution screen; onConnected and signInFailed
     * clear it.
     */
    private boolean userInitiatedSignIn = false;
    private String debugTag = null;
    /**
     * Null until the first connection, then replaced on each one.
     */
    private ArrayList<GameRequest> requests;

    public GameHelper(Activity activity, int clientsToUse) {
        this.activity = activity;
        this.clientsToUse = clientsToUse;
    }

    public void enableDebugLog(boolean enabled, String tag) {
        debugTag = enabled ? tag : null;
    }

    private void debugLog(String message) {
        if (debugTag != null)
            Log.d(debugTag, "GameHelper: " + message);
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity, this, this);
        if ((clientsToUse & CLIENT_GAMES) != 0) {
            builder.addApi(Games.API).addScope(Games.SCOPE_GAMES);
        }
        apiClient = builder.build();
    }

    public void setConnectOnStart(boolean connectOnStart) {
        this.connectOnStart = connectOnStart;
    }

    /**
     * Keeps the newest activity, which is the one that starts any resolution screen.
     */
    public void onStart(Activity act) {
        activity = act;
        if (connectOnStart) {
            debugLog("connecting on start");
            apiClient.connect();
        }
    }

    public void onStop() {
        apiClient.disconnect();
    }

    public void beginUserInitiatedSignIn() {
        debugLog("user-initiated sign-in");
        userInitiatedSignIn = true;
        apiClient.connect();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes return at once, so an owner may forward every activity result here.
        if (requestCode != RC_RESOLVE)
            return;
        debugLog("sign-in screen result " + resultCode);
        if (resultCode == Activity.RESULT_OK)
            apiClient.connect();
        else
            signInFailed();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        debugLog("connected");
        userInitiatedSignIn = false;
        connectOnStart = true;
        requests = connectionHint == null ? null : Games.Requests.getGameRequestsFromBundle(connectionHint);
        listener.onSignInSucceeded();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        debugLog("connection failed: " + result);
        // Connects on start fail quietly to the listener; only a player-started sign-in shows a
        // screen. The return keeps the failure unreported while that screen is open, and a launch
        // that throws falls through to signInFailed.
        if (userInitiatedSignIn && result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, RC_RESOLVE);
                return;
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
        signInFailed();
    }

    private void signInFailed() {
        userInitiatedSignIn = false;
        // Disconnecting first means the listener runs with the client no longer connecting.
        apiClient.disconnect();
        listener.onSignInFailed();
    }

    public boolean isSignedIn() {
        // The null check lets this be asked before setup.
        return apiClient != null && apiClient.isConnected();
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    public void disconnect() {
        apiClient.disconnect();
    }

    public void signOut() {
        Games.signOut(apiClient);
        apiClient.disconnect();
        connectOnStart = false;
    }

    /** The gifts and wishes that the last connection's hint carried. */
    public ArrayList<GameRequest> getRequests() {
        return requests;
    }
}
