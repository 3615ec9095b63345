package com.belsarel.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts MainActivity as the engine does, against an emptied Play Games stand-in, with Analytics in
 * dry run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTest {
    /**
     * LEADERBOARD is the resource name the game passes. LEADERBOARD_ID is the id the game services
     * receive.
     */
    static final String LEADERBOARD = "leaderboard_best_score";
    static final String LEADERBOARD_ID = "CgkIbelsarelEAIQAQ";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    GameServicesHelper services;

    @Before
    public void resetServices() {
        // Games keeps its data in static fields that outlive a test within the JVM, so each test
        // starts from empty.
        Games.granted.clear();
        Games.Leaderboards.scores.clear();
        Games.Leaderboards.loaded.clear();
        Games.Achievements.unlocked.clear();
        Games.Requests.waiting.clear();
        // What the system does at install, then Analytics' dry run, so that no hit leaves the machine
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).setDryRun(true);
    }

    void start() {
        // setup() creates, starts and resumes a new activity each time. An earlier one is left as
        // it was.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        services = activity.getGameServices();
    }

    /** Answers the sign-in screen, the last screen started for result, as the player would. */
    void answerSignIn(int resultCode) {
        // The connect is posted to the main looper, so the screen exists only after this idle.
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.SIGN_IN", screen.intent.getAction());
        // Delivers the result to onActivityResult with the screen's own request code.
        shadowOf(activity).receiveResult(screen.intent, resultCode, null);
        // Lets the reconnection that follows OK complete before the caller checks it.
        shadowOf(getMainLooper()).idle();
    }

    void startSignedIn() {
        start();
        answerSignIn(Activity.RESULT_OK);
    }

    boolean googleLogin() {
        return activity.getPreferences(Context.MODE_PRIVATE).getBoolean("GOOGLE_LOGIN", false);
    }

    static String lastUnityMessage() {
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        // Returns null when Unity was never messaged. Only the last message counts.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1).msg;
    }

    /** Another player's best score on the leaderboard: the service's data. */
    static void putScore(String name, long score) {
        // The name serves as both the player id and the display name.
        Games.Leaderboards.scores.computeIfAbsent(LEADERBOARD_ID, id -> new HashMap<>()).put(name, new LeaderboardScore(new Player(name, name), score));
    }

    /** A screen, and the fields that every Analytics hit carries: metric n is n, and dimension n is "dn". */
    static Map<String, Object> analyticsData() {
        Map<String, Object> data = new HashMap<>();
        String[] metrics = {"_playerID", "_om", "_money", "_exp", "_stars", "_rank", "_installDate", "_omBought", "_usdSpent",
                "_timeCurrentSession", "_playedCount", "_timeSpentGame", "_timeSpentShop", "_deaths", "_kills", "_accuracy", "_introSkipped"};
        // Metric n sits at index n - 1: "_playerID" gets 1.0 and "_introSkipped" gets 17.0.
        for (int n = 1; n <= metrics.length; n++)
            data.put(metrics[n - 1], (double) n);
        data.put("_playerName", "d1");
        data.put("_cellPlayed", "d2");
        data.put("_tutorialStep", "d3");
        data.put("_playerABpurchases", "d4");
        data.put("_currentScreen", "MainMenu");
        return data;
    }

    /** The hits that Analytics would have sent, once there are count of them or 10 s have passed. */
    static List<String> hits(int count) throws InterruptedException {
        List<String> hits = new ArrayList<>();
        // Polls every 100 ms, up to 100 times. Each pass rereads the whole log, so the result may
        // hold more than count hits, or fewer if time runs out.
        for (int tries = 0; tries < 100 && hits.size() < count; tries++) {
            Thread.sleep(100);
            hits.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4"))
                if (item.msg.contains("Would have sent hit"))
                    hits.add(item.msg);
        }
        return hits;
    }
}
