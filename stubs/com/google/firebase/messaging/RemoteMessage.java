/*
 * Of Firebase's notification fields, only the body is kept.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's push message: read from the extras of the delivering intent. "from" is
 * the sender, "gcm.notification.body" the notification's body, and every other string extra (but
 * the message type) is data.
 */
public class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras != null ? extras : new Bundle();
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // collapse_key and google.-prefixed extras pass as data here, though Firebase filters
            // them out.
            if (value instanceof String && !key.equals("from") && !key.equals("message_type")
                    && !key.startsWith("gcm.notification.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        String body = extras.getString("gcm.notification.body");
        return body != null ? new Notification(body) : null;
    }

    @Override
    public String toString() {
        return "RemoteMessage from " + getFrom();
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
