/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging), which no
 * package registry serves. Written from the app's calls for running under Robolectric.
 *
 * This is a plain stand-in of a push message of a service that is not rebuilt here. It carries
 * the sender, the data map and an optional notification with title and body. Tests make one with
 * the public constructors:
 *   new RemoteMessage("sender", dataMap, new RemoteMessage.Notification("title", "body"))
 *   new RemoteMessage("sender", dataMap, null)   // data-only message, getNotification() == null
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * @param from         sender, returned by getFrom(); may be null
     * @param data         data payload; copied, null means empty
     * @param notification notification part, or null for a data-only message
     */
    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, String>(data));
        this.notification = notification;
    }

    /** Sender of the message. */
    public String getFrom() {
        return from;
    }

    /** Data payload, never null (read-only). */
    public Map<String, String> getData() {
        return data;
    }

    /** Notification part, or null when the message has none. */
    public Notification getNotification() {
        return notification;
    }

    /** Notification part of a message: title and body, either may be null. */
    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
