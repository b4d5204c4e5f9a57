// Stand-in for Firebase's RemoteMessage: a data message as a run or a test builds it with the
// Builder (as in the real SDK); its sent time is the time it was built; it has no notification.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;
    private final long sentTime;
    private final Notification notification;

    private RemoteMessage(Map<String, String> data, long sentTime, Notification notification) {
        this.data = data;
        this.sentTime = sentTime;
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public long getSentTime() {
        return sentTime;
    }

    public Notification getNotification() {
        return notification;
    }

    /** A display notification; the stand-in's messages carry none. */
    public static class Notification {
        private Notification() {}
    }

    public static class Builder {
        private final Map<String, String> data = new HashMap<>();

        /**
         * The recipient is ignored here; the SDK's builder stores it and rejects an empty one.
         */
        public Builder(String to) {}

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(new HashMap<>(data), System.currentTimeMillis(), null);
        }
    }
}
