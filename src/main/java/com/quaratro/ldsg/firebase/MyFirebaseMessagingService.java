/*
 * Receives Firebase Cloud Messaging callbacks and only writes them to the debug log. After each
 * superclass call it logs a deleted-messages event or, for an incoming message, its sender, its
 * data payload when that payload is non-empty and its notification body when a notification is
 * present. No message content is acted on beyond logging.
 */
package com.quaratro.ldsg.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quaratro.ldsg.util.Logger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static final String TAG = "MyFirebaseMessagingServ";

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();

        Logger.debug(TAG, "onDeletedMessages: ");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Logger.debug(TAG, "onMessageReceived: " + message);

        Logger.debug(TAG, "onMessageReceived From: " + message.getFrom());
        if (message.getData().size() > 0) {
            Logger.debug(TAG, "onMessageReceived Data: " + message.getData());
        }
        if (message.getNotification() != null) {
            Logger.debug(TAG, "onMessageReceived: Body" + message.getNotification().getBody());
        }

    }
}
