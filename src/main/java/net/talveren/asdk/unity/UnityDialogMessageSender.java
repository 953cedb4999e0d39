/*
 * Adds dialog open and close messages, reusing the parent's send so they keep the same guid and
 * result JSON shape.
 */
package net.talveren.asdk.unity;

/**
 * Also tells Unity when a dialog opens (OnDialogOpened) and closes (OnDialogClosed).
 */
public class UnityDialogMessageSender extends UnityMessageSender {

    public void sendOpenedMessage(String gameObjectName, String guid, String result) {
        send(gameObjectName, "OnDialogOpened", guid, result);
    }

    public void sendClosedMessage(String gameObjectName, String guid, String result) {
        send(gameObjectName, "OnDialogClosed", guid, result);
    }
}
