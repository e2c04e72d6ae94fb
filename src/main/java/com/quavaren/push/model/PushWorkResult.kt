/*
 * Records one finished push job: which action ran, whether it succeeded, its retry count, and when
 * it was enqueued and completed. completedTimestamp defaults to the time the object is built, and
 * @JvmOverloads lets Java callers leave it out.
 */
package com.quavaren.push.model

/**
 * Work Result Data.
 */
data class PushWorkResult @JvmOverloads constructor(
        val action: PushAction,
        val isSuccessful: Boolean,
        val retryCount: Int,
        val enqueuedTimestamp: Long,
        val completedTimestamp: Long = System.currentTimeMillis()
) {
    enum class PushAction {
        REGISTER,
        SUBSCRIBE,
        RECEIVE,
        CLICK,
        TOPICS
    }
}
