/*
 * Runs a background job that reports a notification's receipt or click to Jacapush for an integer
 * id. The companion builders pack the id, a click flag and the build time into WorkManager input
 * Data. doWork reads the same keys back and passes the id, the run attempt count and that time to
 * the matching Jacapush call, returning that call's Result.
 */
package com.quavaren.push

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Worker to make the notification received/clicked calls.
 */
class EventWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {
    override fun doWork(): Result {
        val id = inputData.getInt(DATA_ID, NO_ID)
        // A missing id reads as -1, so such work ends in success without any call; an id of -1 is
        // skipped the same way.
        return if (id != NO_ID) {
            val jacapush = Jacapush.getInstance()
            // A missing click flag reads as false, so that work is reported as a receive.
            if (inputData.getBoolean(DATA_CLICK, false)) {
                jacapush.callClickEvent(id, runAttemptCount, inputData.getLong(DATA_TIMESTAMP, 0))
            } else {
                jacapush.callReceiveEvent(id, runAttemptCount, inputData.getLong(DATA_TIMESTAMP, 0))
            }
        } else {
            Result.success()
        }
    }

    companion object {
        private const val NO_ID = -1
        private const val DATA_ID = "ID"
        private const val DATA_CLICK = "CLICK"
        private const val DATA_TIMESTAMP = "ENQUEUE_TIMESTAMP"

        @JvmStatic
        fun dataForReceiveId(id: Int): Data {
            // The timestamp is taken when the Data is built, not when the work runs; if it is
            // absent, doWork passes 0.
            return Data.Builder()
                .putInt(DATA_ID, id)
                .putBoolean(DATA_CLICK, false)
                .putLong(DATA_TIMESTAMP, System.currentTimeMillis())
                .build()
        }

        @JvmStatic
        fun dataForClickId(id: Int): Data {
            return Data.Builder()
                    .putInt(DATA_ID, id)
                    .putBoolean(DATA_CLICK, true)
                    .putLong(DATA_TIMESTAMP, System.currentTimeMillis())
                    .build()
        }
    }
}
