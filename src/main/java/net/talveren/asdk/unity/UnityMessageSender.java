/*
 * Builds the JSON text for every plug-in reply and passes it, with the GameObject and method
 * names, to UnityPlayer.UnitySendMessage.
 */
package net.talveren.asdk.unity;

import com.unity3d.player.UnityPlayer;

import net.talveren.asdk.core.GLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a plug-in's answer to a Unity GameObject as one JSON message {"guid": ..., "result": ...},
 * to its OnSuccess or OnFailure method. Keys with null values are kept.
 */
public class UnityMessageSender {

    private static final String TAG = "UnityMessageSender";

    public void sendSuccessMessage(String gameObjectName, String guid, Object result) {
        send(gameObjectName, "OnSuccess", guid, result);
    }

    public void sendFailureMessage(String gameObjectName, String guid, String result) {
        send(gameObjectName, "OnFailure", guid, result);
    }

    protected void send(String gameObjectName, String method, String guid, Object result) {
        JSONObject message = new JSONObject();
        try {
            // put with a null value removes the key, so a null guid leaves no guid key.
            message.put("guid", guid);
            // wrap turns maps, collections and arrays into JSON and turns null into
            // JSONObject.NULL, which is how a null result stays in the message as result: null.
            message.put("result", JSONObject.wrap(result));
        } catch (JSONException e) {
            // On a JSON error the message is still sent, possibly without a result.
            GLog.printStackTrace(TAG, e);
        }
        UnityPlayer.UnitySendMessage(gameObjectName, method, message.toString());
    }
}
