// Stand-in for Google Play Games services (not served; a sign-in service and game server): a gift or wish.
package com.google.android.gms.games.request;

import java.io.Serializable;

public class GameRequest implements Serializable {
    public static final int TYPE_GIFT = 1;
    public static final int TYPE_WISH = 2;

    private final String requestId;
    private final int type;

    public GameRequest(String requestId, int type) {
        this.requestId = requestId;
        this.type = type;
    }

    public String getRequestId() {
        return requestId;
    }

    public int getType() {
        return type;
    }
}
