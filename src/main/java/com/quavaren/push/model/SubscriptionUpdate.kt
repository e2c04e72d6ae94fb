/*
 * Holds a device id and its topic subscriptions, carried both as JSON and as flat WorkManager
 * Data. toWorkData and fromWorkData are inverses. The list is stored as a count plus an indexed
 * topic id key and an indexed subscribed key for each entry. The build time is stored too, and
 * UpdateSubscriptionsWorker reads it.
 */
package com.quavaren.push.model

import androidx.annotation.Keep
import androidx.work.Data
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Topic subscription data.
 */
@Keep
@JsonClass(generateAdapter = true)
data class SubscriptionUpdate(
        @Json(name = "device_id")
        val deviceId: String,
        val subscriptions: List<Subscription>
) {
    fun toWorkData(): Data = Data.Builder()
        .putLong("ENQUEUE_TIMESTAMP", System.currentTimeMillis())
        .putString(DATA_DEVICE_ID, deviceId)
        .putInt(DATA_COUNT, subscriptions.size)
        .apply {
            // Keys get the index as a suffix; for example, two subscriptions give TOPIC_ID_0,
            // SUBSCRIBED_0, TOPIC_ID_1 and SUBSCRIBED_1, next to COUNT 2.
            subscriptions.forEachIndexed { i, subscription ->
                putInt(DATA_TOPIC_ID + i, subscription.topicId)
                putBoolean(DATA_SUBSCRIBED + i, subscription.isSubscribed)
            }
        }
        .build()

    companion object {
        private const val DATA_DEVICE_ID = "DEVICE_ID"
        private const val DATA_COUNT = "COUNT"
        private const val DATA_TOPIC_ID = "TOPIC_ID_"
        private const val DATA_SUBSCRIBED = "SUBSCRIBED_"

        @JvmStatic
        fun fromWorkData(data: Data): SubscriptionUpdate {
            // A missing count reads as 0 and gives an empty list; a missing entry for an index
            // falls back to topic id 0 and false.
            val count = data.getInt(DATA_COUNT, 0)
            return SubscriptionUpdate(
                data.getString(DATA_DEVICE_ID) ?: "",
                (0 until count).map { i ->
                    Subscription(
                        data.getInt(DATA_TOPIC_ID + i, 0),
                        data.getBoolean(DATA_SUBSCRIBED + i, false)
                    )
                }
            )
        }
    }
}
