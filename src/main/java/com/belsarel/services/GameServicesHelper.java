/*
 * Holds what the game-services subclass shares. onCreate keeps the activity, its application
 * context and its private preferences. A screen request stays in request until handleRequest
 * replays it once, and that replay reads lastLeaderboardName for a leaderboard.
 */
package com.belsarel.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * What the game calls on its game services; GGSHelper fills it in. A screen asked for while signed
 * out is remembered in request, so that handleRequest() can open it once the player is signed in.
 */
public abstract class GameServicesHelper {
    /**
     * NONE means nothing is waiting and matches no case in handleRequest's switch; each other
     * value maps to one show or send call.
     */
    public enum Request {
        NONE, SHOW_LEAD, SHOW_ALLLEAD, SHOW_ACH, SEND_GIFT
    }

    /**
     * The friend sent to the game by UnityCall._updateFriendToBeatGui, with each field under a
     * JSON key of the same name.
     */
    public static class Friend {
        public boolean found;
        public long score;
        public String id;
        public String name;
    }

    protected Activity activity;
    protected Context context;
    protected SharedPreferences sharedPref;
    protected Request request = Request.NONE;
    /**
     * Only handleRequest reads this here, for SHOW_LEAD, so it must be set whenever request is set
     * to that value.
     */
    protected String lastLeaderboardName;

    public void onCreate(Activity act) {
        activity = act;
        context = act.getApplicationContext();
        sharedPref = act.getPreferences(Context.MODE_PRIVATE);
    }

    public void handleRequest() {
        // Because request is cleared before the call, a show method that stores a new request
        // keeps it, and a second handleRequest does nothing.
        Request toReplay = request;
        request = Request.NONE;
        switch (toReplay) {
            case SHOW_LEAD:
                showGoogleLeaderboard(lastLeaderboardName);
                break;
            case SHOW_ALLLEAD:
                showGoogleAllLeaderboards();
                break;
            case SHOW_ACH:
                showGoogleAch();
                break;
            case SEND_GIFT:
                sendGift();
                break;
        }
    }

    public abstract void onStart();
    public abstract void onStop();
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
    public abstract void showGoogleLeaderboard(String leaderboardName);
    public abstract void showGoogleAllLeaderboards();
    public abstract void showGoogleAch();
    public abstract void sendGift();
    public abstract void unlockAch(String achiev, float per);
    public abstract void updateLeaderboard(int score, String name);
    public abstract void handleLoginClick();
    public abstract void signOut();
    public abstract void getNextFriend(long score, String leaderboardName);
    public abstract String getPlayerID();
    public abstract String getPlayerName();
}
