// Stand-in for Google Play Games services (not served; a sign-in service and game server): status codes.
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
}
