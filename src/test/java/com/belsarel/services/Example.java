/*
 * Seeds a friend's score and a waiting gift, starts MainActivity and accepts the sign-in screen.
 * It then shows a leaderboard, submits a score, unlocks an achievement, looks up a friend and logs
 * a screen view, and prints the results.
 */
package com.belsarel.services;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belsarel.services.google.GoogleAnalyticsHelper;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.request.GameRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's example: does the engine's part, calls a few jobs and prints what comes back. It
 * asserts nothing.
 */
public class Example extends PluginTest {
    @Test
    public void run() throws Exception {
        // The service's data: a friend's score, and a gift waiting for the player
        putScore("Ann", 300);
        // Added before start so that the first connection's hint carries the gift.
        Games.Requests.waiting.add(new GameRequest("gift1", GameRequest.TYPE_GIFT));

        start();
        // Peeking leaves the sign-in screen queued for answerSignIn, which takes it with
        // getNextStartedActivityForResult.
        System.out.println("sign-in screen: " + shadowOf(activity).peekNextStartedActivityForResult().intent + ", answered OK");
        answerSignIn(Activity.RESULT_OK);
        System.out.println("signed in as " + services.getPlayerName() + " (" + services.getPlayerID() + ")");
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        services.showGoogleLeaderboard(LEADERBOARD);
        services.updateLeaderboard(150, LEADERBOARD);
        services.unlockAch("achievement_first_win", 100f);
        services.getNextFriend(120, LEADERBOARD);
        GoogleAnalyticsHelper.getInstance().logScreenView(analyticsData());
        // Runs the work posted to the main looper before anything is read.
        shadowOf(getMainLooper()).idle();

        // The leaderboard screen is now first in the queue, since answerSignIn took the sign-in
        // screen.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("screen started: " + screen + " " + screen.getExtras());
        for (LeaderboardScore score : Games.Leaderboards.scores.get(LEADERBOARD_ID).values())
            System.out.println("score kept: " + score.getScoreHolder().getDisplayName() + " " + score.getRawScore());
        System.out.println("achievements unlocked: " + Games.Achievements.unlocked);
        for (ShadowLog.LogItem message : ShadowLog.getLogsForTag("Unity"))
            System.out.println("to Unity: " + message.msg);
        // Waits up to about 10 s for the one screen-view hit, since Analytics reports hits
        // asynchronously.
        for (String hit : hits(1))
            System.out.println("Analytics: " + hit);
    }
}
