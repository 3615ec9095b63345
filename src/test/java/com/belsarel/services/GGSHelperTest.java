/*
 * Each test builds MainActivity through PluginTest on service data that PluginTest empties first,
 * and answers the sign-in screen when one opens. It checks the screens started for result, the
 * saved GOOGLE_LOGIN flag, the service's data, the Unity log and the toasts. The main looper is
 * idled before screens or messages are read, because connection callbacks arrive there.
 */
package com.belsarel.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.request.GameRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The Play Games jobs, as the engine calls the GameServicesHelper that MainActivity created.
 */
public class GGSHelperTest extends PluginTest {
    /**
     * Prefix of each Play Games intent action checked here, such as SIGN_IN.
     */
    private static final String GAMES = "com.google.android.gms.games.";

    /** The last screen started for result: its action and request code. */
    private ShadowActivity.IntentForResult assertScreen(String action, int requestCode) {
        shadowOf(getMainLooper()).idle();
        // getNextStartedActivityForResult removes the screen, so successive checks each see a new
        // one.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GAMES + action, screen.intent.getAction());
        assertEquals(requestCode, screen.requestCode);
        return screen;
    }

    @Test
    public void firstRunPromptsSignInAndLaterRunsConnectOnlyAfterALogin() {
        start();
        // The first start records the first run and opens the sign-in screen unasked; cancelling
        // it saves no login.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("GAME_FIRST_RUN", true));
        answerSignIn(Activity.RESULT_CANCELED);
        assertFalse(googleLogin());
        assertNull(services.getPlayerID());

        // A later run with no saved login opens no screen and signs nobody in.
        start();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(services.getPlayerName());

        services.handleLoginClick();
        answerSignIn(Activity.RESULT_OK);
        assertTrue(googleLogin());
        // Stopping disconnects, so the ID is gone, though GOOGLE_LOGIN stays saved.
        controller.pause().stop();
        assertNull(services.getPlayerID());
        // With a saved login and the consent already kept in Games.granted, a new activity signs
        // in without a screen.
        start();
        assertEquals("player_me", services.getPlayerID());
        assertEquals("Me", services.getPlayerName());
    }

    @Test
    public void signInThePlayerStartedShowsTheHintOnce() {
        start();
        answerSignIn(Activity.RESULT_CANCELED);
        services.handleLoginClick();
        answerSignIn(Activity.RESULT_OK);
        // Restarting the same activity reconnects it; the single toast shows that the hint
        // followed the player's own sign-in and not the reconnect.
        controller.pause().stop().start();
        shadowOf(getMainLooper()).idle();
        assertTrue(services.getPlayerID() != null && googleLogin());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Use the Google Play Games button to sign out.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signOutIsConfirmedThroughUnityThenForgetsTheLogin() {
        startSignedIn();
        services.handleLoginClick();
        // While signed in, the login button asks for confirmation through Unity, whose OK calls
        // _signOutGameServices; nothing is signed out yet.
        assertEquals("Services._addOkCancelPopup({\"onOk\":\"_signOutGameServices\","
                + "\"text\":\"Are you sure you want to sign out of Google Play Games?\"})", lastUnityMessage());
        assertTrue(googleLogin());

        services.signOut();
        assertEquals("Services._addTextPopup(You were signed out of Google Play Games.)", lastUnityMessage());
        assertFalse(googleLogin());
        assertNull(services.getPlayerID());
        // After a sign-out the player is asked to consent again, under GameHelper.RC_RESOLVE.
        services.handleLoginClick();
        assertScreen("SIGN_IN", 9001);
    }

    @Test
    public void screensOpenWhileSignedIn() {
        startSignedIn();
        services.showGoogleLeaderboard(LEADERBOARD);
        // The name is turned into its ID; leaderboard screens use request code 2003, achievements
        // 2002 and the gift 2000.
        assertEquals(LEADERBOARD_ID, assertScreen("VIEW_LEADERBOARD_SCORES", 2003).intent.getStringExtra("leaderboardId"));
        services.showGoogleAllLeaderboards();
        assertScreen("VIEW_LEADERBOARDS", 2003);
        services.showGoogleAch();
        assertScreen("VIEW_ACHIEVEMENTS", 2002);
        services.sendGift();
        // The gift request is a Medkit gift lasting 10 days, with an icon.
        ShadowActivity.IntentForResult gift = assertScreen("SEND_REQUEST", 2000);
        assertEquals(GameRequest.TYPE_GIFT, gift.intent.getIntExtra("type", 0));
        assertEquals(10, gift.intent.getIntExtra("lifetimeDays", 0));
        assertEquals("Medkit", gift.intent.getStringExtra("description"));
        assertTrue(gift.intent.hasExtra("icon"));

        // A name with no matching ID opens no screen.
        services.showGoogleLeaderboard("leaderboard_unknown");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void screenAskedForWhileSignedOutOpensAfterSignIn() {
        start();
        answerSignIn(Activity.RESULT_CANCELED);
        // Asked for after the sign-in was cancelled, the leaderboard opens as soon as the next
        // sign-in succeeds.
        services.showGoogleLeaderboard(LEADERBOARD);
        answerSignIn(Activity.RESULT_OK);
        assertEquals(LEADERBOARD_ID, assertScreen("VIEW_LEADERBOARD_SCORES", 2003).intent.getStringExtra("leaderboardId"));

        String[] actions = {"VIEW_LEADERBOARDS", "VIEW_ACHIEVEMENTS", "SEND_REQUEST"};
        Runnable[] calls = {services::showGoogleAllLeaderboards, services::showGoogleAch, services::sendGift};
        for (int i = 0; i < calls.length; i++) {
            services.signOut();
            // Each call made while signed out opens the sign-in screen itself, as answerSignIn's
            // action check proves, and its own screen follows the OK.
            calls[i].run();
            answerSignIn(Activity.RESULT_OK);
            assertEquals(GAMES + actions[i], shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        }
        services.signOut();
        // A plain sign-in afterwards opens nothing, since each replay cleared the request.
        services.handleLoginClick();
        answerSignIn(Activity.RESULT_OK);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void unlockAndScoreReachTheServiceOnlyWhileSignedIn() {
        start();
        // Made before the first-run screen is answered, these are dropped, not queued for after
        // the sign-in.
        services.unlockAch("achievement_first_win", 100f);
        services.updateLeaderboard(150, LEADERBOARD);
        answerSignIn(Activity.RESULT_OK);
        assertTrue(Games.Achievements.unlocked.isEmpty() && Games.Leaderboards.scores.isEmpty());

        services.unlockAch("achievement_unknown", 100f);
        services.updateLeaderboard(150, "leaderboard_unknown");
        assertTrue(Games.Achievements.unlocked.isEmpty() && Games.Leaderboards.scores.isEmpty());
        // A value of 50 still unlocks, and the score lands under player_me.
        services.unlockAch("achievement_first_win", 50f);
        services.updateLeaderboard(150, LEADERBOARD);
        assertTrue(Games.Achievements.unlocked.contains("CgkIbelsarelEAIQAg"));
        assertEquals(150, Games.Leaderboards.scores.get(LEADERBOARD_ID).get("player_me").getRawScore());
    }

    @Test
    public void giftsAndWishesWaitingAtSignInAreAccepted() {
        Games.Requests.waiting.add(new GameRequest("gift1", GameRequest.TYPE_GIFT));
        Games.Requests.waiting.add(new GameRequest("wish1", GameRequest.TYPE_WISH));
        startSignedIn();
        // Both requests are taken off the waiting list, and each gets its own toast.
        assertTrue(Games.Requests.waiting.isEmpty());
        assertTrue(ShadowToast.showedToast("new gift") && ShadowToast.showedToast("new wish"));
    }

    /** The friend that Unity gets when the player, whose own best is 150, passes score. */
    private String nextFriend(long score) {
        services.getNextFriend(score, LEADERBOARD);
        // Idling first means a result posted to the main looper reaches Unity before its last
        // message is read.
        shadowOf(getMainLooper()).idle();
        return lastUnityMessage();
    }

    @Test
    public void nextFriendToBeatIsAnotherPlayerAboveTheBetterScore() {
        startSignedIn();
        services.updateLeaderboard(150, LEADERBOARD);
        // With no other scores, nothing is found, and the friend's fields go out as 0 and nulls.
        assertEquals("Services._updateFriendToBeatGui({\"score\":0,\"found\":false,\"name\":null,\"id\":null})", nextFriend(100));
        putScore("Cy", 140);
        // Cy's 140 is above the 120 passed but below the player's own 150, so the better of the
        // two is the bar.
        assertEquals("Services._updateFriendToBeatGui({\"score\":0,\"found\":false,\"name\":null,\"id\":null})", nextFriend(120));
        putScore("Bob", 200);
        putScore("Ann", 300);
        // With Bob at 200 and Ann at 300 above the bar of 150, the nearer one, Bob, is returned;
        // putScore uses the name as the ID too.
        assertEquals("Services._updateFriendToBeatGui({\"score\":200,\"found\":true,\"name\":\"Bob\",\"id\":\"Bob\"})", nextFriend(120));
        assertEquals("Services._updateFriendToBeatGui({\"score\":0,\"found\":false,\"name\":null,\"id\":null})", nextFriend(250));
        // Every score buffer the lookups loaded must be closed.
        assertTrue(Games.Leaderboards.loaded.stream().allMatch(LeaderboardScoreBuffer::isClosed));
    }

    @Test
    public void signingOutInsideTheLeaderboardOrAchievementsScreenClearsTheLogin() {
        startSignedIn();
        // A reconnect-required result from the gift screen, 2000, keeps the login.
        activity.onActivityResult(2000, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertTrue(googleLogin() && services.getPlayerID() != null);
        for (int screen : new int[] {2002, 2003}) {
            // From the achievements screen (2002) or the leaderboard screen (2003), the same
            // result clears both GOOGLE_LOGIN and the player ID.
            activity.onActivityResult(screen, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
            assertFalse(googleLogin());
            assertNull(services.getPlayerID());
            services.handleLoginClick();
            shadowOf(getMainLooper()).idle();
        }
    }
}
