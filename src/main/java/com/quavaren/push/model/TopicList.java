package com.quavaren.push.model;

import java.util.List;

/**
 * The push API's topics for this app, each with this device's subscribed flag.
 */
public class TopicList {

    private final List<Topic> topics;

    public TopicList(List<Topic> topics) {
        this.topics = topics;
    }

    public List<Topic> getTopics() {
        return topics;
    }

    /**
     * False when the JSON had no topics key. An empty list still counts as having topics.
     */
    public boolean hasTopics() {
        return topics != null;
    }

    /**
     * Zero both when the key is missing and when the list is empty.
     */
    public int size() {
        return topics != null ? topics.size() : 0;
    }
}
