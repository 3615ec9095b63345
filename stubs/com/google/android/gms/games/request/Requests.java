// Stand-in for Google Play Games services (not served; a sign-in service and game server):
// the gift screen, and the gifts and wishes waiting for the player, which come with the connection
// hint until they are accepted.
package com.google.android.gms.games.request;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers acceptRequests at once from the in-memory waiting list, with a status that is always OK.
 * An id counts as accepted (0) only if a waiting request had it, otherwise as failed (1).
 */
public class Requests {
    public static final String EXTRA_REQUESTS = "com.google.android.gms.games.REQUESTS";

    public static class UpdateRequestsResult implements Result {
        private final Map<String, Integer> outcomes;

        UpdateRequestsResult(Map<String, Integer> outcomes) {
            this.outcomes = outcomes;
        }

        @Override
        public Status getStatus() {
            return new Status(GamesStatusCodes.STATUS_OK);
        }

        public Set<String> getRequestIds() {
            return outcomes.keySet();
        }

        /** 0: accepted, 1: failed. */
        public int getRequestOutcome(String requestId) {
            return outcomes.get(requestId);
        }
    }

    public final ArrayList<GameRequest> waiting = new ArrayList<GameRequest>();

    @SuppressWarnings("unchecked")
    public ArrayList<GameRequest> getGameRequestsFromBundle(Bundle extras) {
        return (ArrayList<GameRequest>) extras.getSerializable(EXTRA_REQUESTS);
    }

    public Intent getSendIntent(GoogleApiClient apiClient, int type, byte[] data, int requestLifetimeDays, Bitmap icon, String description) {
        Games.checkConnected(apiClient);
        return new Intent("com.google.android.gms.games.SEND_REQUEST")
                .putExtra("type", type)
                .putExtra("data", data)
                .putExtra("lifetimeDays", requestLifetimeDays)
                .putExtra("icon", icon)
                .putExtra("description", description);
    }

    public PendingResult<UpdateRequestsResult> acceptRequests(GoogleApiClient apiClient, List<String> requestIds) {
        Games.checkConnected(apiClient);
        Map<String, Integer> outcomes = new HashMap<String, Integer>();
        for (final String id : requestIds) {
            outcomes.put(id, waiting.removeIf(r -> r.getRequestId().equals(id)) ? 0 : 1);
        }
        return PendingResults.immediatePendingResult(new UpdateRequestsResult(outcomes));
    }
}
