/*
 * Calls GoogleAnalyticsHelper on a started MainActivity and reads back, through PluginTest.hits,
 * the hits Analytics logged in dry run. Each hit is checked for a tracking ID and for Measurement
 * Protocol fields.
 */
package com.belsarel.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belsarel.services.google.GoogleAnalyticsHelper;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * The Analytics jobs, as the engine calls GoogleAnalyticsHelper once MainActivity has started.
 * Analytics follows activities through the Application it first started with, so the activity test
 * runs first, in a fresh process.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GoogleAnalyticsHelperTest extends PluginTest {
    /**
     * Matched inside a hit as its tid field; APP_TRACKER gets every hit here, GLOBAL_TRACKER only
     * the successful purchase.
     */
    private static final String APP_TRACKER = "tid=UA-00000000-1";
    private static final String GLOBAL_TRACKER = "tid=UA-00000000-2";

    private final GoogleAnalyticsHelper analytics = GoogleAnalyticsHelper.getInstance();

    private static void assertHit(String hit, String tracker, String... fields) {
        assertTrue(hit, hit.contains(tracker));
        // The leading space and trailing comma make each field match whole: cm1=1.0 does not match
        // cm11=11.0 or a value such as 1.05.
        for (String field : fields)
            assertTrue(hit + " lacks " + field, hit.contains(" " + field + ","));
    }

    @Test
    public void activityStartAndStopAreReported() throws Exception {
        start();
        analytics.logScreenView(analyticsData());
        controller.pause().stop();
        shadowOf(getMainLooper()).idleFor(Duration.ofHours(1));
        // sc=start is session control, and cd, the screen name, is the activity's class name from
        // automatic activity tracking.
        controller.start();
        // A start after the session has timed out since the stop begins a new session
        assertHit(hits(2).get(1), APP_TRACKER, "cd=com.belsarel.services.MainActivity", "sc=start", "t=screenview");
    }

    @Test
    public void screenViewCarriesTheScreenAndTheSharedFields() throws Exception {
        start();
        analytics.logScreenView(analyticsData());
        String hit = hits(1).get(0);
        // cd comes from _currentScreen, and cd1 to cd4 come from _playerName, _cellPlayed,
        // _tutorialStep and _playerABpurchases.
        assertHit(hit, APP_TRACKER, "t=screenview", "cd=MainMenu", "cd1=d1", "cd2=d2", "cd3=d3", "cd4=d4");
        // Custom metric n is the nth metric field: _om is second, so cm2=2.0, and cm17=17.0 is
        // _introSkipped.
        for (int n = 1; n <= 17; n++)
            assertHit(hit, APP_TRACKER, "cm" + n + "=" + n + ".0");
    }

    @Test
    public void successfulPurchaseGoesToBothTrackersAndAFailedOneIsAnAppEvent() throws Exception {
        start();
        Map<String, Object> data = analyticsData();
        data.put("_type", "Gold");
        data.put("_pack", "gold_100");
        data.put("_usd", 0.99);
        data.put("_transactionId", "T1");
        data.put("_result", "success");
        data.put("_cellName", "cell7");
        // In the item hit, ti is the transaction ID, ip the price, in the name from _type, ic the
        // code from _pack, iv the category InApp, iq the quantity 1 and cu the currency.
        analytics.logStorePurchase(data);
        data.put("_result", "cancelled");
        analytics.logStorePurchase(data);
        analytics.logDeathEvent(data);

        List<String> hits = hits(4);
        String[] item = {"t=item", "ti=T1", "ip=0.99", "in=Gold", "ic=gold_100", "iv=InApp", "iq=1", "cu=USD", "cd1=d1"};
        // Both trackers get the item in either order, so the second hit must come from whichever
        // tracker the first did not.
        assertHit(hits.get(0), hits.get(0).contains(APP_TRACKER) ? APP_TRACKER : GLOBAL_TRACKER, item);
        assertHit(hits.get(1), hits.get(0).contains(APP_TRACKER) ? GLOBAL_TRACKER : APP_TRACKER, item);
        // The cancelled purchase becomes an event whose label is the _result value.
        assertHit(hits.get(2), APP_TRACKER, "t=event", "ec=storeEvent", "ea=purchaseFailed", "el=cancelled", "cd1=d1");
        // the failed purchase went to one tracker only: the next hit is the death event
        assertHit(hits.get(3), APP_TRACKER, "ea=death");
    }

    @Test
    public void gameEventsGoToTheAppTracker() throws Exception {
        start();
        Map<String, Object> data = analyticsData();
        data.put("_type", "shop");
        data.put("_action", "buy");
        data.put("_pack", "medkit");
        data.put("_priceOM", 5.0);
        data.put("_cellName", "cell7");
        data.put("_price", 3.0);
        analytics.logPurchase(data);
        analytics.logSkipWaiting(data);
        analytics.logTutorialEvent(data);
        analytics.logDeathEvent(data);
        analytics.logReviveEvent(data);

        List<String> hits = hits(5);
        // hits returns fewer than asked once its 100 tries of 100 ms run out, so a short list
        // fails here.
        assertEquals(5, hits.size());
        assertHit(hits.get(0), APP_TRACKER, "t=event", "ec=shop", "ea=buy", "el=medkit", "cd1=d1");
        // ev is the event value: _priceOM 5.0 arrives as the integer 5.
        assertHit(hits.get(1), APP_TRACKER, "ec=SkipWaiting", "ea=shop", "el=medkit", "ev=5");
        // The tutorial event takes _tutorialStep as its action and a fixed label.
        assertHit(hits.get(2), APP_TRACKER, "ec=tutorial", "ea=d3", "el=tutorialStep");
        assertHit(hits.get(3), APP_TRACKER, "ec=cell7", "ea=death");
        // Death and revive use _cellName as category; revive carries _price 3.0 as ev=3.
        assertHit(hits.get(4), APP_TRACKER, "ec=cell7", "ea=revive", "ev=3");
    }
}
