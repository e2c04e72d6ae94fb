package com.quavaren.push.model;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.squareup.moshi.Json;

/**
 * A push topic. confirmedSubscribed is the state the server last confirmed; pendingSubscribed is the
 * user's choice while its update is not yet confirmed, or null when there is none.
 */
@Entity(tableName = "topic")
public class Topic {

    /**
     * The server's topic id is the primary key, so updatePending and updateConfirmed find a row by
     * it.
     */
    @PrimaryKey
    @ColumnInfo(name = "topic_id")
    @Json(name = "topic_id")
    private final int topicId;
    @NonNull
    @ColumnInfo(name = "display_name")
    @Json(name = "display_name")
    private final String displayName;
    /**
     * The column is named subscribed; only the Java field calls it confirmed.
     */
    @ColumnInfo(name = "subscribed")
    @Json(name = "subscribed")
    private final boolean confirmedSubscribed;
    /**
     * Boxed so the column can hold NULL, which means no choice is waiting for the server.
     */
    @ColumnInfo(name = "pending_subscribed")
    @Json(name = "pending_subscribed")
    private final Boolean pendingSubscribed;

    /**
     * Room builds rows through this constructor, matching its parameter names to the fields.
     */
    public Topic(int topicId, @NonNull String displayName, boolean confirmedSubscribed, Boolean pendingSubscribed) {
        this.topicId = topicId;
        this.displayName = displayName;
        this.confirmedSubscribed = confirmedSubscribed;
        this.pendingSubscribed = pendingSubscribed;
    }

    public int getTopicId() {
        return topicId;
    }

    @NonNull
    public String getDisplayName() {
        return displayName;
    }

    /**
     * The pending choice while there is one, else the confirmed state.
     */
    public boolean isSubscribed() {
        return pendingSubscribed != null ? pendingSubscribed : confirmedSubscribed;
    }

    public boolean isConfirmedSubscribed() {
        return confirmedSubscribed;
    }

    public Boolean getPendingSubscribed() {
        return pendingSubscribed;
    }

    /**
     * A copy carrying the given choice as pending; the confirmed state stays.
     */
    public Topic withSubscribed(boolean subscribed) {
        // Example: confirmed false and withSubscribed(true) gives a copy where isSubscribed() is
        // true and isConfirmedSubscribed() is still false.
        return new Topic(topicId, displayName, confirmedSubscribed, subscribed);
    }
}
