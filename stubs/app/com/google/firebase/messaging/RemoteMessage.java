// Stand-in for Firebase Cloud Messaging's RemoteMessage: a sender, a data map and an optional
// notification body, built directly by whoever delivers the message (for example a test).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String mFrom;
    private final Map<String, String> mData;
    private final Notification mNotification;

    /** A data message with no notification part. */
    public RemoteMessage(String from, Map<String, String> data) {
        this(from, data, null);
    }

    /** A message whose notification part carries notificationBody; null means no notification. */
    public RemoteMessage(String from, Map<String, String> data, String notificationBody) {
        mFrom = from;
        mData = Collections.unmodifiableMap(
                data == null ? new HashMap<String, String>() : new HashMap<>(data));
        mNotification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public String getFrom() {
        return mFrom;
    }

    /** Never null; empty for a message without data. */
    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
