package com.quavaren.push.repository;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;

import com.quavaren.push.model.Subscription;
import com.quavaren.push.model.Topic;
import com.quavaren.push.model.TopicList;

import java.util.List;

/**
 * Topics with their confirmed and pending subscription state.
 */
@Dao
public abstract class TopicDao {

    @Query("SELECT COUNT(*) FROM topic")
    public abstract int getCount();

    /**
     * Room runs the query again whenever the topic table changes.
     */
    @Query("SELECT * FROM topic ORDER BY display_name")
    public abstract LiveData<List<Topic>> getAll();

    @Query("SELECT COUNT(*) FROM topic WHERE pending_subscribed IS NOT NULL")
    public abstract int getPendingCount();

    /**
     * Rows fall back to their confirmed state.
     */
    @Query("UPDATE topic SET pending_subscribed = NULL")
    public abstract void clearPendingSubscriptions();

    @Query("SELECT * FROM topic WHERE pending_subscribed IS NOT NULL")
    abstract List<Topic> getPendingTopics();

    @Query("DELETE FROM topic")
    abstract void deleteAll();

    @Insert
    abstract void insertAll(List<Topic> topics);

    @Query("UPDATE topic SET pending_subscribed = :pendingSubscribed WHERE topic_id = :topicId")
    abstract void updatePending(int topicId, Boolean pendingSubscribed);

    @Query("UPDATE topic SET subscribed = :subscribed, pending_subscribed = NULL WHERE topic_id = :topicId")
    abstract void updateConfirmed(int topicId, boolean subscribed);

    /**
     * Replaces all topics with the server's list; choices still pending stay on the topics that
     * remain.
     */
    @Transaction
    public void updateAll(TopicList topicList) {
        // Read before the delete, since deleteAll drops the pending choices along with the rows.
        List<Topic> pending = getPendingTopics();
        deleteAll();
        // @Insert aborts on a duplicate topic_id. The throw rolls back the whole transaction, and
        // the old rows stay.
        insertAll(topicList.getTopics());
        // Only pending choices are restored; the confirmed state comes from the server's list.
        // Choices for topics the server dropped match no row.
        updatePendingTopics(pending);
    }

    /**
     * Stores each topic's choice as pending, leaving its confirmed state alone.
     */
    @Transaction
    public void updatePendingTopics(List<Topic> topics) {
        for (Topic topic : topics) {
            // A null here clears that topic's choice.
            updatePending(topic.getTopicId(), topic.getPendingSubscribed());
        }
    }

    /**
     * The server confirmed these subscriptions: they become the confirmed state, no longer pending.
     */
    @Transaction
    public void updateSubscriptions(List<Subscription> subscriptions) {
        for (Subscription subscription : subscriptions) {
            // Also clears the pending choice, so isSubscribed() then reads the confirmed state. An
            // unknown topic_id changes no row.
            updateConfirmed(subscription.getTopicId(), subscription.isSubscribed());
        }
    }
}
