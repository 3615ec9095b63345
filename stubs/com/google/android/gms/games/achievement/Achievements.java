// Stand-in for Google Play Games services (not served; a sign-in service and game server):
// the achievements screen and the unlocks, which are recorded.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class Achievements {
    public final Set<String> unlocked = new HashSet<String>();

    public Intent getAchievementsIntent(GoogleApiClient apiClient) {
        Games.checkConnected(apiClient);
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    public void unlock(GoogleApiClient apiClient, String id) {
        Games.checkConnected(apiClient);
        unlocked.add(Objects.requireNonNull(id, "achievement id"));
    }
}
