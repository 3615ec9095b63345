// Stand-in for Google Play Games services (not served; a sign-in service and game server):
// the player signed in on this device.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players {
    public final Player me = new Player("player_me", "Me");

    public Player getCurrentPlayer(GoogleApiClient apiClient) {
        Games.checkConnected(apiClient);
        return me;
    }

    public String getCurrentPlayerId(GoogleApiClient apiClient) {
        return getCurrentPlayer(apiClient).getPlayerId();
    }
}
