// Stand-in for Google Play Games services (not served; a sign-in service and game server): result codes.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
