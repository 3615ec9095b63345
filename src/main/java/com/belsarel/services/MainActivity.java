/*
 * Hosts the Unity player and passes its creation, start, stop and activity results to one
 * GGSHelper and to the GoogleAnalyticsHelper singleton, each after the superclass step.
 */
package com.belsarel.services;

import android.content.Intent;
import android.os.Bundle;

import com.belsarel.services.google.GGSHelper;
import com.belsarel.services.google.GoogleAnalyticsHelper;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: creates the helpers and hands them its lifecycle and activity results.
 */
public class MainActivity extends UnityPlayerActivity {
    /**
     * There is one helper per activity object, and its fields stay empty until onCreate hands it
     * this activity.
     */
    private final GameServicesHelper gameServices = new GGSHelper();

    /** The game's scripts reach the game services through this. */
    public GameServicesHelper getGameServices() {
        return gameServices;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameServices.onCreate(this);
        GoogleAnalyticsHelper.getInstance().onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        gameServices.onStart();
        GoogleAnalyticsHelper.getInstance().onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        gameServices.onStop();
        GoogleAnalyticsHelper.getInstance().onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Analytics gets no results; the game-services helper receives every request code and must
        // ignore those that are not its own.
        gameServices.onActivityResult(requestCode, resultCode, data);
    }
}
