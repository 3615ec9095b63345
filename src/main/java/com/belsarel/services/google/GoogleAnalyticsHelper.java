/*
 * Turns maps of game event data into Google Analytics hits. Each log method reads its own keys and
 * builds a hit with HitBuilders; buildSuperparent then adds the player-wide custom metrics and
 * dimensions to that same map before it is sent. Most hits go only to the app tracker, while
 * successful store purchases go to both trackers. Trackers are created on first use per
 * TrackerName and cached.
 */
package com.belsarel.services.google;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Lazy singleton wrapping Google Analytics trackers; onCreate must run before any logging, because
 * tracker creation needs the activity's application context.
 */
public class GoogleAnalyticsHelper {
    /**
     * Shared by all callers; created on the first getInstance call and kept from then on.
     */
    private static GoogleAnalyticsHelper instance = null;

    /**
     * Held weakly so the long-lived singleton does not keep the activity alive; onStart and onStop
     * pass whatever it still refers to.
     */
    private WeakReference<Activity> activity = null;
    /**
     * Application context stored by onCreate. getTracker needs it for GoogleAnalytics and resource
     * lookup, so getTracker fails if called before onCreate.
     */
    private Context context = null;

    private final String TAG = "AnalyticsHelper";

    public enum TrackerName {
        APP_TRACKER, // Tracker configured by app_tracker.xml
        GLOBAL_TRACKER, // Tracker configured by global_tracker.xml
    }
    /**
     * Cache of created trackers, read and filled only inside the synchronized getTracker.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    public static GoogleAnalyticsHelper getInstance() {
        if(instance == null) {
            instance = new GoogleAnalyticsHelper();
            return instance;
        } else {
            return instance;
        }
    }

    /**
     * On the first request for an id, builds a tracker from an xml resource looked up by name in
     * the app package, with verbose logging and advertising id collection. Later calls return the
     * cached tracker, so every log method shares one tracker per id.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this.context);
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

            Tracker t = null;
            switch (trackerId) {
            case APP_TRACKER:
                t = analytics.newTracker(context.getResources().getIdentifier("app_tracker", "xml", this.context.getPackageName()));
                break;
            case GLOBAL_TRACKER:
                t = analytics.newTracker(context.getResources().getIdentifier("global_tracker", "xml", this.context.getPackageName()));
                break;
            default:
                t = analytics.newTracker(context.getResources().getIdentifier("global_tracker", "xml", this.context.getPackageName()));
                break;
            }

            t.enableAdvertisingIdCollection(true);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }


    public void onCreate(Activity act) {
        // Calling onCreate again replaces both references; trackers already cached were built from
        // the application context and keep working.
        this.activity = new WeakReference<Activity>(act);
        this.context = act.getApplicationContext();
        Log.d(TAG, "onCreate()");
    }

    public void onStart() {
        // Reports the activity start and stop to Google Analytics; both calls need onCreate to
        // have run first.
        GoogleAnalytics.getInstance(this.context).reportActivityStart(activity.get());
    }

    public void onStop() {
        GoogleAnalytics.getInstance(this.context).reportActivityStop(this.activity.get());
    }

    //Functions
    public void logScreenView(Map<String, Object> data) {
        String currentScreen = (String) data.get("_currentScreen");

        Tracker t = getTracker(TrackerName.APP_TRACKER);

        // The screen name is set on the tracker itself, so it stays attached to later hits from
        // the app tracker until changed.
        t.setScreenName(currentScreen);

        t.enableAutoActivityTracking(true);

        // A screen-view hit, which buildSuperparent extends with the player fields.
        Map<String, String> buf = new HitBuilders.AppViewBuilder().build();
        buf = buildSuperparent(data, buf);

        Log.d(TAG, buf.toString());

        t.send(buf);
    }

    public void logStorePurchase(Map<String, Object> data) {
        String type = (String) data.get("_type");
        String pack = (String) data.get("_pack");
        Double price = (Double) data.get("_usd");
        String result = (String) data.get("_result");

        // Any _result other than "success" is logged as a purchaseFailed event labelled with that
        // result. The map must contain _result, because compareTo is called on it.
        if(result.compareTo("success") == 0) {
            String transactionId = (String) data.get("_transactionId");

            // A successful purchase becomes an item hit with quantity 1 in USD, sent to both
            // trackers.
            Map<String, String> buf = new HitBuilders.ItemBuilder()
                    .setTransactionId(transactionId)
                    .setPrice(price)
                    .setName(type)
                    .setSku(pack)
                    .setCategory("InApp")
                    .setQuantity(1)
                    .setCurrencyCode("USD")
                    .build();
            sendDataToTwoTrackers(buildSuperparent(data, buf));
        } else {
            Map<String, String> buf = new HitBuilders.EventBuilder()
                    .setCategory("storeEvent")
                    .setAction("purchaseFailed")
                    .setLabel(result)
                    .build();
            sendDataToTracker(buildSuperparent(data, buf));
        }
    }

    public void logPurchase(Map<String, Object> data) {
        String type = (String) data.get("_type");
        String action = (String) data.get("_action");
        String pack = (String) data.get("_pack");

        Map<String, String> buf = new HitBuilders.EventBuilder()
                .setCategory(type)
                .setAction(action)
                .setLabel(pack)
                .build();
        sendDataToTracker(buildSuperparent(data, buf));
    }

    public void logSkipWaiting(Map<String, Object> data) {
        String type = (String) data.get("_type");
        String name = (String) data.get("_pack");
        Double priceOM = (Double) data.get("_priceOM");

        Map<String, String> buf = new HitBuilders.EventBuilder()
                .setCategory("SkipWaiting")
                .setAction(type)
                .setLabel(name)
                .setValue(priceOM.longValue())
                .build();
        sendDataToTracker(buildSuperparent(data, buf));
    }

    public void logTutorialEvent(Map<String, Object> data) {
        String tutorialStep = (String) data.get("_tutorialStep");

        Map<String, String> buf = new HitBuilders.EventBuilder()
                .setCategory("tutorial")
                .setAction(tutorialStep)
                .setLabel("tutorialStep")
                .build();
        sendDataToTracker(buildSuperparent(data, buf));
    }

    public void logDeathEvent(Map<String, Object> data) {
        String cellName = (String) data.get("_cellName");

        // The cell name is the event category, so deaths are grouped per cell.
        Map<String, String> buf = new HitBuilders.EventBuilder()
                .setCategory(cellName)
                .setAction("death")
                .build();
        sendDataToTracker(buildSuperparent(data, buf));
    }

    public void logReviveEvent(Map<String, Object> data) {
        String cellName = (String) data.get("_cellName");
        Double price = (Double) data.get("_price");

        Map<String, String> buf = new HitBuilders.EventBuilder()
                .setCategory(cellName)
                .setAction("revive")
                .setValue(price.longValue())
                .build();
        sendDataToTracker(buildSuperparent(data, buf));
    }

    //Helper functions
    private Map<String, String> buildSuperparent(Map<String, Object> data, Map<String, String> addTo) {
        //Dimension 1
        String playerName = (String) data.get("_playerName");

        //Custom Metrics (cellPlayed is dimension 2)
        Double playerID = (Double) data.get("_playerID");
        // Every numeric key read here is later dereferenced with toString, so a map missing any of
        // them throws NullPointerException. Each log method therefore needs the full set of player
        // fields, not only its own keys.
        Double om = (Double) data.get("_om");
        Double money = (Double) data.get("_money");
        Double exp = (Double) data.get("_exp");
        Double stars = (Double) data.get("_stars");
        Double rank = (Double) data.get("_rank");
        String cellPlayed = (String) data.get("_cellPlayed");
        Double installDate = (Double) data.get("_installDate");
        Double omBought = (Double) data.get("_omBought");
        Double usdSpent = (Double) data.get("_usdSpent");
        Double timeCurrentSession = (Double) data.get("_timeCurrentSession");
        Double playedCount = (Double) data.get("_playedCount");
        Double timeSpentGame = (Double) data.get("_timeSpentGame");
        Double timeSpentShop = (Double) data.get("_timeSpentShop");
        Double deaths = (Double) data.get("_deaths");
        Double kills = (Double) data.get("_kills");
        Double accuracy = (Double) data.get("_accuracy");
        Double introSkipped = (Double) data.get("_introSkipped");

        //Dimension 3
        String tutorialStep = (String) data.get("_tutorialStep");

        //Dimension 4
        String group = (String) data.get("_playerABpurchases");

        // Custom metrics.
        addTo.put("&cm1", playerID.toString());
        // &cmN and &cdN are the Measurement Protocol parameters for custom metric and custom
        // dimension N. They are written into addTo in place, and the same map is returned.
        // Double.toString sends 3 as "3.0".
        addTo.put("&cm2", om.toString());
        addTo.put("&cm3", money.toString());
        addTo.put("&cm4", exp.toString());
        addTo.put("&cm5", stars.toString());
        addTo.put("&cm6", rank.toString());
        addTo.put("&cm7", installDate.toString());
        addTo.put("&cm8", omBought.toString());
        addTo.put("&cm9", usdSpent.toString());
        addTo.put("&cm10", timeCurrentSession.toString());
        addTo.put("&cm11", playedCount.toString());
        addTo.put("&cm12", timeSpentGame.toString());
        addTo.put("&cm13", timeSpentShop.toString());
        addTo.put("&cm14", deaths.toString());
        addTo.put("&cm15", kills.toString());
        addTo.put("&cm16", accuracy.toString());
        addTo.put("&cm17", introSkipped.toString());

        // Custom dimensions.
        addTo.put("&cd1", playerName);
        addTo.put("&cd2",cellPlayed);
        addTo.put("&cd3", tutorialStep);
        addTo.put("&cd4", group);

        return addTo;
    }

    /**
     * Sends the same params map unchanged through the app tracker and then the global tracker.
     */
    private void sendDataToTwoTrackers(Map<String, String> params) {
        Tracker appTracker = getTracker(TrackerName.APP_TRACKER);
        Tracker globalTracker = getTracker(TrackerName.GLOBAL_TRACKER);

        appTracker.send(params);
        globalTracker.send(params);
    }

    /**
     * Most events go only to the app tracker.
     */
    private void sendDataToTracker(Map<String, String> params) {
        Tracker appTracker = getTracker(TrackerName.APP_TRACKER);
        appTracker.send(params);
    }
}
