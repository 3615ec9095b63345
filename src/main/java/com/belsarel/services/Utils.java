package com.belsarel.services;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class Utils {
    /**
     * Returns 0 when the package has no resource of that name and type.
     */
    static int getIdentifier(String name, String type) {
        Activity a = UnityPlayer.currentActivity;
        return a.getResources().getIdentifier(name, type, a.getPackageName());
    }

    /**
     * The value of the string resource with that name, or null when there is none.
     */
    public static String getStringResourceByName(String name) {
        int id = getIdentifier(name, "string");
        // An id of 0 is caught here, because getString(0) would throw instead of returning null.
        return id == 0 ? null : UnityPlayer.currentActivity.getString(id);
    }
}
