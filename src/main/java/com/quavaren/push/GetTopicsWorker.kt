/*
 * Runs the topics call in the background: data() stores the build time, and doWork passes that
 * time and WorkManager's run attempt count to Jacapush.callGetTopics, returning its Result.
 */
package com.quavaren.push

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Worker to make the topics API call.
 */
class GetTopicsWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {
    /**
     * If the input lacks the timestamp, 0 is passed.
     */
    override fun doWork(): Result = Jacapush.getInstance().callGetTopics(
        runAttemptCount,
        inputData.getLong(DATA_TIMESTAMP, 0)
    )

    companion object {
        private const val DATA_TIMESTAMP = "ENQUEUE_TIMESTAMP"

        @JvmStatic
        fun data(): Data = Data.Builder()
            .putLong(DATA_TIMESTAMP, System.currentTimeMillis())
            .build()
    }
}
