/*
 * One topic's wanted state, serialized under the topic_id and subscribed keys;
 * TopicDao.updateSubscriptions stores a confirmed list of these.
 */
package com.quavaren.push.model;

import com.squareup.moshi.Json;

/**
 * One topic's subscribed flag, as sent in a SubscriptionUpdate.
 */
public class Subscription {

    @Json(name = "topic_id")
    private final int topicId;
    private final boolean subscribed;

    public Subscription(int topicId, boolean subscribed) {
        this.topicId = topicId;
        this.subscribed = subscribed;
    }

    public int getTopicId() {
        return topicId;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    @Override
    public String toString() {
        // Log form, for example 7=true.
        return topicId + "=" + subscribed;
    }
}
