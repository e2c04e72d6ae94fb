/*
 * Room database holding only the topic table; Room generates the subclass and the TopicDao
 * returned by topicDao().
 */
package com.quavaren.push.repository;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.quavaren.push.model.Topic;

/**
 * Jacapush's local store of topics.
 */
@Database(entities = {Topic.class}, version = 1, exportSchema = false)
public abstract class PushDatabase extends RoomDatabase {

    public abstract TopicDao topicDao();
}
