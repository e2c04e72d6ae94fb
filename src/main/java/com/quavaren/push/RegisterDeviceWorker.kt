/*
 * Runs the register device call in the background. dataForToken stores the token with the build
 * time. doWork passes the token, the run attempt count and that time to
 * Jacapush.callRegisterDevice and returns its Result.
 */
package com.quavaren.push

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Worker to make the register device API call.
 */
class RegisterDeviceWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {
    /**
     * With no token in the input, the work ends in success without calling Jacapush, so it is not
     * retried.
     */
    override fun doWork(): Result = inputData.getString(DATA_TOKEN)
        ?.let { token ->
            Jacapush.getInstance().callRegisterDevice(
                token,
                runAttemptCount,
                inputData.getLong(DATA_TIMESTAMP, 0)
            )
        }
        ?: Result.success()

    companion object {
        private const val DATA_TOKEN = "TOKEN"
        private const val DATA_TIMESTAMP = "ENQUEUE_TIMESTAMP"

        @JvmStatic
        fun dataForToken(token: String): Data {
            // The timestamp records when this Data is built; doWork reads 0 if it is absent.
            return Data.Builder()
                    .putString(DATA_TOKEN, token)
                    .putLong(DATA_TIMESTAMP, System.currentTimeMillis())
                    .build()
        }
    }
}
