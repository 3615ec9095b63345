package com.belsarel.services;

import com.unity3d.player.UnityPlayer;

/**
 * The plug-in's settings, read from the app's integer and bool resources of the same name.
 */
public class Settings {
    public static int getInt(String name) {
        // Throws Resources.NotFoundException when no integer resource has that name.
        return UnityPlayer.currentActivity.getResources().getInteger(Utils.getIdentifier(name, "integer"));
    }

    public static boolean getBool(String name) {
        return UnityPlayer.currentActivity.getResources().getBoolean(Utils.getIdentifier(name, "bool"));
    }
}
