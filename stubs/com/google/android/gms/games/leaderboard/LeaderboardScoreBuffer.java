// Stand-in for Google Play Games services (not served; a sign-in service and game server): loaded scores.
package com.google.android.gms.games.leaderboard;

import java.util.List;

public class LeaderboardScoreBuffer {
    private final List<LeaderboardScore> scores;
    private boolean closed = false;

    LeaderboardScoreBuffer(List<LeaderboardScore> scores) {
        this.scores = scores;
    }

    public int getCount() {
        return closed ? 0 : scores.size();
    }

    public LeaderboardScore get(int position) {
        return scores.get(position);
    }

    public void release() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
