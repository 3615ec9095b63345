/*
 * Bridges Google Play Games sign-in, leaderboards, achievements and gift requests into the shared
 * GameServicesHelper interface, using a GameHelper created in onCreate. Any action that needs a
 * signed-in player checks the helper first. If the player is signed out, the action starts sign-in
 * and records itself in the inherited request field; onSignInSucceeded later calls handleRequest()
 * and accepts incoming game requests. The GOOGLE_LOGIN preference mirrors the sign-in state and
 * decides at the next launch whether the helper connects on start. UI work is posted to the
 * activity's UI thread, while score and achievement calls are made directly.
 */
package com.belsarel.services.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.belsarel.services.GameServicesHelper;
import com.belsarel.services.Settings;
import com.belsarel.services.UnityCall;
import com.belsarel.services.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.Requests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

public class GGSHelper extends GameServicesHelper {
    private final String TAG = "GoogleGameServices";

    /**
     * Null until onCreate runs initGGS; every public method checks it, so calls made earlier do
     * nothing or return null.
     */
    private GameHelper helper;
    /**
     * Set only by handleLoginClick, so the sign-out hint toast appears after a sign-in the user
     * started, not after the first-run prompt or a silent reconnect; cleared once shown.
     */
    private boolean googleGamesFirstLogin = false;

    //Request codes
    private final int GIFT_REQUEST_CODE = 2000;
    private final int SHOW_INBOX = 2001;
    /**
     * SHOW_ACH and SHOW_LEAD are the codes onActivityResult checks to detect a sign-out made
     * inside the Play Games screens.
     */
    private final int SHOW_ACH = 2002;
    private final int SHOW_LEAD = 2003;

    //Popups
    private final String inGameLoginPopup = "_signOutGameServices";


    @Override
	public void onCreate(Activity act) {
        super.onCreate(act);
		Log.d(TAG, "onCreate()");
        // initGGS runs after super.onCreate(act) and reads the inherited activity and sharedPref
        // fields.
        initGGS();
	}

    @Override
    public void onStart() {
        // Forwards the lifecycle to GameHelper, which connects here when connect-on-start was
        // enabled in initGGS.
        if(helper != null)
            helper.onStart(activity);
    }

    @Override
    public void onStop() {
        if(helper != null)
            helper.onStop();
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + resultCode + " " + requestCode);

        if(helper != null) {
            // RESULT_RECONNECT_REQUIRED after the achievements or leaderboard screen means the
            // player signed out inside that screen. Clearing GOOGLE_LOGIN stops the next launch
            // from auto-connecting, and disconnect drops the stale client.
            if(resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                if(requestCode == SHOW_ACH || requestCode == SHOW_LEAD) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("GOOGLE_LOGIN", false);
                    editor.commit();
                    helper.disconnect();
                }
            }

            // Always forwarded, even after the disconnect above, so GameHelper can complete any
            // sign-in resolution it started.
            helper.onActivityResult(requestCode, resultCode, data);
        }
	}

    //Google Games Services
    @Override
    public void showGoogleLeaderboard(final String leaderboardName) {
        if (helper != null) {
            // While signed out, starts sign-in and stores SHOW_LEAD plus the leaderboard name for
            // handleRequest(), which onSignInSucceeded calls.
            if (!helper.isSignedIn()) {
                handleLoginClick();
                request = GameServicesHelper.Request.SHOW_LEAD;
                lastLeaderboardName = leaderboardName;
            } else {
                // leaderboardName is a string resource name whose value is the Play Games
                // leaderboard id; if there is no such resource, nothing is shown.
                final String id = Utils.getStringResourceByName(leaderboardName);
                if (id != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the intent cannot be built, for example because the client
                            // disconnected after the isSignedIn check, this falls back to
                            // handleLoginClick, which either signs in or, if still signed in,
                            // offers sign-out.
                            try {
                                activity.startActivityForResult(
                                        Games.Leaderboards.getLeaderboardIntent(helper.getApiClient(), id),
                                        SHOW_LEAD);
                            } catch (Exception e) {
                                handleLoginClick();
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }
        }
    }

    @Override
    public void showGoogleAllLeaderboards() {
        if (helper != null) {
            if (!helper.isSignedIn()) {
                handleLoginClick();
                request = GameServicesHelper.Request.SHOW_ALLLEAD;
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Also uses SHOW_LEAD, so a sign-out inside the all-leaderboards
                            // screen is caught by the same branch in onActivityResult.
                            activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(helper.getApiClient()),
                                    SHOW_LEAD);
                        } catch (Exception e) {
                            handleLoginClick();
                            e.printStackTrace();
                        }

                    }
                });
            }
        }
    }

    @Override
    public void showGoogleAch() {
        if (helper != null) {
            // Same deferral as the leaderboard methods: SHOW_ACH is kept as the pending request
            // until sign-in succeeds.
            if (!helper.isSignedIn()) {
                handleLoginClick();
                request = GameServicesHelper.Request.SHOW_ACH;
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            activity.startActivityForResult(Games.Achievements.getAchievementsIntent(helper.getApiClient()),
                                    SHOW_ACH);
                        } catch (Exception e) {
                            handleLoginClick();
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void sendGift() {
        if (helper != null) {
            if (!helper.isSignedIn()) {
                handleLoginClick();
                request = GameServicesHelper.Request.SEND_GIFT;
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The gift icon comes from a drawable named app_icon, looked up by name in
                        // the app package and decoded to a Bitmap for the send screen.
                        int ic = activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName());
                        Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), ic);
                        // Opens the Play Games screen for sending a gift request; incoming
                        // requests are accepted on the receiving device by handleRequests.
                        Intent intent = Games.Requests.getSendIntent(helper.getApiClient(),
                                GameRequest.TYPE_GIFT,
                                "".getBytes(),
                                10,
                                bm,
                                "Medkit");
                        activity.startActivityForResult(intent, GIFT_REQUEST_CODE);
                    }
                });
            }
        }
    }

    @Override
    public void unlockAch(final String achiev, float per) {
        // Does nothing while signed out; unlike the show methods, no sign-in is started and
        // nothing is queued.
        if (helper != null && helper.isSignedIn()) {
            String achID = Utils.getStringResourceByName(achiev);
            try {
                Games.Achievements.unlock(helper.getApiClient(), achID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void updateLeaderboard(final int score, final String name) {
        // Likewise, a score submitted while signed out, or under an unknown resource name, is
        // dropped.
        if (helper != null && helper.isSignedIn()) {
            String id = Utils.getStringResourceByName(name);
            if (id != null) {
                try {
                    Games.Leaderboards.submitScore(helper.getApiClient(), id, score);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Acts as a toggle for a single sign-in button: when signed out it starts interactive sign-in,
     * and when signed in it asks for confirmation before signOut. The show and gift methods also
     * call it to start sign-in.
     */
    @Override
	public void handleLoginClick()
	{
        Log.d("GoogleGames", "Init called form c++");

        if(helper != null) {

            if (!helper.isSignedIn()) {
                Log.d("GoogleGames", "Login button");

                googleGamesFirstLogin = true;

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        helper.beginUserInitiatedSignIn();
                    }
                });
            } else {
                Log.d("GoogleGames", "Logout button");

                // GAME_TYPE 0 routes the confirmation through a Unity popup whose OK is identified
                // by inGameLoginPopup. Other game types show a native AlertDialog on the UI
                // thread, and its yes button calls signOut directly.
                if(Settings.getInt("GAME_TYPE") == 0) {
                    Hashtable<String, Object> objectHashtable = new Hashtable<String, Object>();
                    objectHashtable.put("text", "Are you sure you want to sign out of Google Play Games?");
                    objectHashtable.put("onOk", inGameLoginPopup);
                    UnityCall._addOkCancelPopup(objectHashtable);
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity)
                                    .setTitle("Google Play Games - sign out")
                                    .setMessage("Are you sure you want to sign out?")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            signOut();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears GOOGLE_LOGIN so the next launch does not reconnect, then reports the sign-out with a
     * Unity popup for GAME_TYPE 0 or a toast otherwise.
     */
    @Override
    public void signOut() {
        if(helper != null) {
            helper.signOut();

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("GOOGLE_LOGIN", false);
            editor.commit();

            if (Settings.getInt("GAME_TYPE") == 0)
                UnityCall._addTextPopup("You were signed out of Google Play Games.");
            else {
                CharSequence text = "You were signed out of Google Play Games.";
                int duration = Toast.LENGTH_LONG;

                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            }
        }
    }

    /**
     * Builds the GameHelper, registers the listener, and uses stored preferences to decide whether
     * to connect at start. Example: a fresh install has GOOGLE_LOGIN false and GAME_FIRST_RUN
     * true, so the sign-in screen opens once. If it fails, onSignInFailed keeps GOOGLE_LOGIN
     * false, and GAME_FIRST_RUN is already false, so later launches neither prompt nor connect
     * until the user signs in.
     */
    private void initGGS() {
        Log.d(TAG, "Starting GGS init...");

        helper = new GameHelper(activity, GameHelper.CLIENT_GAMES);
        if (Settings.getBool("GGS_DEBUG")) {
            helper.enableDebugLog(true, TAG);
        }

        GameHelper.GameHelperListener listener = new GameHelper.GameHelperListener() {
            @Override
            public void onSignInSucceeded() {
                Log.d(TAG, "onSignInSucceeded");

                // Persisting true makes the next launch call setConnectOnStart(true), so the
                // player reconnects without a prompt.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("GOOGLE_LOGIN", true);
                editor.commit();

                if(googleGamesFirstLogin) {
                    CharSequence text = "Use the Google Play Games button to sign out.";
                    int duration = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                    googleGamesFirstLogin = false;
                }

                // The action stored while signed out runs first, then incoming gift and wish
                // requests from the helper are accepted.
                handleRequest();
                handleRequests(helper.getRequests());
            }

            @Override
            public void onSignInFailed() {
                Log.d(TAG, "onSignInFailed");

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("GOOGLE_LOGIN", false);
                editor.commit();
            }
        };

        helper.setup(listener);

        boolean signedIn = sharedPref.getBoolean("GOOGLE_LOGIN", false);
        helper.setConnectOnStart(signedIn);
        if(!signedIn && sharedPref.getBoolean("GAME_FIRST_RUN", true)) {
            helper.beginUserInitiatedSignIn();
        }

        // Written on every launch, so only the very first launch can trigger the automatic sign-in
        // prompt.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("GAME_FIRST_RUN", false);
        editor.commit();

        Log.d(TAG, "GGS init done");
    }

    /**
     * Accepts all incoming requests in one call. The map keeps each GameRequest by id because the
     * result callback returns only ids and outcomes. A null list does nothing.
     */
    private void handleRequests(ArrayList<GameRequest> requests) {
        if (requests != null) {
            GoogleApiClient apiClient = helper.getApiClient();

            ArrayList<String> requestsToAccept = new ArrayList<String>();
            final HashMap<String, GameRequest> gameRequests = new HashMap<String, GameRequest>();

            for (GameRequest request : requests) {
                String id  = request.getRequestId();
                requestsToAccept.add(id);
                gameRequests.put(id, request);
            }

            Games.Requests.acceptRequests(apiClient, requestsToAccept).setResultCallback(new ResultCallback<Requests.UpdateRequestsResult>() {
                @Override
                public void onResult(Requests.UpdateRequestsResult result) {
                    Set<String> requestIds = result.getRequestIds();
                    for (String requestId : requestIds) {
                        // outcome 0: request accepted
                        if (gameRequests.containsKey(requestId) && result.getRequestOutcome(requestId) == 0) {
                            GameRequest request = gameRequests.get(requestId);
                            // Only gift and wish types produce a toast; other types are accepted
                            // without feedback.
                            switch (request.getType()) {
                                case GameRequest.TYPE_GIFT:
                                   Toast.makeText(activity, "new gift", Toast.LENGTH_LONG).show();
                                    break;
                                case GameRequest.TYPE_WISH:
                                    Toast.makeText(activity, "new wish", Toast.LENGTH_LONG).show();
                                    break;
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Asynchronously finds a friend whose all-time social score is above the player's and passes
     * the result to Unity via _updateFriendToBeatGui. Nothing is sent if the player is signed out,
     * the load fails, or no scores are returned.
     */
    @Override
    public void getNextFriend(final long score, String leaderboardName) {
        if(helper != null && helper.isSignedIn()) {
            // all-time span, social collection, two scores around the player
            PendingResult<Leaderboards.LoadScoresResult> playersResult = Games.Leaderboards.loadPlayerCenteredScores(helper.getApiClient(),
                    Utils.getStringResourceByName(leaderboardName),
                    2,
                    1,
                    2,
                    true);

            playersResult.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {
                @Override
                public void onResult(Leaderboards.LoadScoresResult loadResult) {
                    try {
                        if (loadResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                            LeaderboardScoreBuffer buf = loadResult.getScores();

                            if (buf.getCount() > 0) {
                                Friend toBeat = new Friend();
                                toBeat.found = false;

                                // Starts from the score passed in; the first loop raises it to the
                                // player's own leaderboard score when that is higher.
                                long maxScore = score;
                                int i;

                                String myID = Games.Players.getCurrentPlayerId(helper.getApiClient());

                                for(i = 0; i < buf.getCount(); i++) {
                                    //Use the player's own leaderboard score if it is higher than the passed one
                                    if (myID.compareTo(buf.get(i).getScoreHolder().getPlayerId()) == 0 && buf.get(i).getRawScore() > maxScore) {
                                        maxScore = buf.get(i).getRawScore();
                                    }
                                }

                                // Keeps the last entry in buffer order from another player whose
                                // raw score is strictly above maxScore. Example: score 120 with
                                // entries me 150, A 140, B 200 gives maxScore 150; A is skipped
                                // and B becomes toBeat with 200. Equal scores never qualify.
                                for(i = 0; i < buf.getCount(); i++) {
                                    if (myID.compareTo(buf.get(i).getScoreHolder().getPlayerId()) != 0 && maxScore < buf.get(i).getRawScore()) {
                                        toBeat.found = true;
                                        toBeat.score = buf.get(i).getRawScore();

                                        toBeat.id = buf.get(i).getScoreHolder().getPlayerId();
                                        toBeat.name = buf.get(i).getScoreHolder().getDisplayName();
                                    }
                                }

                                // Sent even when found stays false, so Unity learns that no friend
                                // is ahead.
                                UnityCall._updateFriendToBeatGui(toBeat);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Could not find the next friend to beat", e);
                    } finally {
                        // Releasing the load result in finally frees the score buffer on every
                        // path, including after an exception.
                        loadResult.release();
                    }
                }

            });
        }
    }

    @Override
    public String getPlayerID() {
        // Returns null when signed out or before onCreate, so callers must handle a missing id.
        if(helper != null && helper.isSignedIn()) {
            return Games.Players.getCurrentPlayerId(helper.getApiClient());
        } else {
            return null;
        }
    }

    @Override
    public String getPlayerName() {
        // Also null when signed out or before onCreate.
        if(helper != null && helper.isSignedIn()) {
            return Games.Players.getCurrentPlayer(helper.getApiClient()).getDisplayName();
        } else {
            return null;
        }
    }
}
