// Stand-in for Google Play Games services (not served; a sign-in service and game server):
// the service's data kept in memory. Other players' scores and waiting requests are put in only
// by a test or the example.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.request.Requests;

import java.util.HashSet;
import java.util.Set;

public final class Games {
    public static final Object API = "Games.API";
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final Players Players = new Players();
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Requests Requests = new Requests();

    /** The APIs and scopes that the player consented to. */
    public static final Set<Object> granted = new HashSet<Object>();

    /**
     * The client is ignored and nothing is returned here, while the real sign-out needs a
     * connected client and returns a PendingResult.
     */
    public static void signOut(GoogleApiClient apiClient) {
        granted.clear();
    }

    /** Every call needs a connected client, as with the service itself. */
    public static void checkConnected(GoogleApiClient apiClient) {
        if (!apiClient.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }
}
