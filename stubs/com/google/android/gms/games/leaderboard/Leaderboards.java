// Stand-in for Google Play Games services (not served; a sign-in service and game server):
// leaderboard screens, and each player's best score per leaderboard id.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps scores in memory instead of on the game server, storing a player's score only when it
 * beats their stored one. Loads are answered at once with a status that is always OK, unlike the
 * service, which can report errors.
 */
public class Leaderboards {
    public static class LoadScoresResult implements Result, Releasable {
        private final LeaderboardScoreBuffer scores;

        LoadScoresResult(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        @Override
        public Status getStatus() {
            return new Status(GamesStatusCodes.STATUS_OK);
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }

        @Override
        public void release() {
            scores.release();
        }
    }

    /** Leaderboard id to player id to that player's best score. */
    public final Map<String, Map<String, LeaderboardScore>> scores = new HashMap<String, Map<String, LeaderboardScore>>();
    /** Every buffer handed out, so that one left unreleased can be seen. */
    public final List<LeaderboardScoreBuffer> loaded = new ArrayList<LeaderboardScoreBuffer>();

    public Intent getLeaderboardIntent(GoogleApiClient apiClient, String leaderboardId) {
        Games.checkConnected(apiClient);
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboardId", leaderboardId);
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient apiClient) {
        Games.checkConnected(apiClient);
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
    }

    public void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
        Player me = Games.Players.getCurrentPlayer(apiClient);
        Map<String, LeaderboardScore> board = scores.computeIfAbsent(leaderboardId, k -> new HashMap<String, LeaderboardScore>());
        LeaderboardScore best = board.get(me.getPlayerId());
        if (best == null || best.getRawScore() < score)
            board.put(me.getPlayerId(), new LeaderboardScore(me, score));
    }

    /** Up to maxResults scores, best first, around the player's own; the top ones when the player has none. */
    public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient apiClient, String leaderboardId,
            int span, int leaderboardCollection, int maxResults, boolean forceReload) {
        // Span, leaderboardCollection and forceReload are ignored here, unlike the service, which
        // filters by time span and by public or social collection.
        String myId = Games.Players.getCurrentPlayerId(apiClient);
        List<LeaderboardScore> ranked = new ArrayList<LeaderboardScore>(scores.getOrDefault(leaderboardId, new HashMap<String, LeaderboardScore>()).values());
        ranked.sort(Comparator.comparingLong(LeaderboardScore::getRawScore).reversed());
        int from = 0;
        for (int i = 0; i < ranked.size(); i++) {
            if (ranked.get(i).getScoreHolder().getPlayerId().equals(myId))
                from = Math.max(0, i - maxResults / 2);
        }
        List<LeaderboardScore> around = ranked.subList(from, Math.min(ranked.size(), from + maxResults));
        LeaderboardScoreBuffer buffer = new LeaderboardScoreBuffer(around);
        loaded.add(buffer);
        return PendingResults.immediatePendingResult(new LoadScoresResult(buffer));
    }
}
