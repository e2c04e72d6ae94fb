/*
 * Request body for logEvent: which message, which device, and what happened. The constructor is
 * private, so the event field only holds "received" or "clicked", as set by the two factories.
 */
package com.quavaren.push.model;

import com.squareup.moshi.Json;

/**
 * A message event reported to the push API: the message was received or its notification clicked.
 */
public class Event {

    @Json(name = "message_id")
    private final int messageId;
    @Json(name = "device_id")
    private final String deviceId;
    private final String event;

    private Event(int messageId, String deviceId, String event) {
        this.messageId = messageId;
        this.deviceId = deviceId;
        this.event = event;
    }

    public static Event newReceived(int messageId, String deviceId) {
        return new Event(messageId, deviceId, "received");
    }

    public static Event newClicked(int messageId, String deviceId) {
        return new Event(messageId, deviceId, "clicked");
    }

    @Override
    public String toString() {
        // Log form, for example Event{clicked 42, device=abc}.
        return "Event{" + event + " " + messageId + ", device=" + deviceId + "}";
    }
}
