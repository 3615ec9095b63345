package com.belsarel.services;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Messages to the game: each calls the method of the same name on the game's "Services" object,
 * with its data as JSON.
 */
public class UnityCall {
    private static final String GAME_OBJECT = "Services";

    public static void _addOkCancelPopup(Hashtable<String, Object> popup) {
        // Keys and values become one JSON object. A Hashtable accepts no null key or value.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "_addOkCancelPopup", new JSONObject(popup).toString());
    }

    public static void _addTextPopup(String text) {
        // The text goes as it is, not as JSON.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "_addTextPopup", text);
    }

    public static void _updateFriendToBeatGui(GameServicesHelper.Friend friend) {
        Map<String, Object> data = new HashMap<String, Object>();
        // All four fields are always sent. The tests expect an unfound friend to arrive as found
        // false, score 0, and null name and id.
        data.put("found", friend.found);
        data.put("score", friend.score);
        data.put("id", friend.id);
        data.put("name", friend.name);
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "_updateFriendToBeatGui", new JSONObject(data).toString());
    }
}
