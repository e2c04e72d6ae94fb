/*
 * Runs the update subscriptions call in the background. It rebuilds a SubscriptionUpdate from the
 * input Data and passes it, the run attempt count and the stored timestamp to
 * Jacapush.callUpdateSubscriptions.
 */
package com.quavaren.push

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.quavaren.push.model.SubscriptionUpdate

/**
 * Worker to make the update subscriptions API call.
 */
class UpdateSubscriptionsWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {
    /**
     * fromWorkData gives an empty device id when that key is missing; such an update is dropped
     * and the work reports success.
     */
    override fun doWork(): Result = SubscriptionUpdate.fromWorkData(inputData)
        .takeUnless { it.deviceId.isEmpty() }
        ?.let { update ->
            Jacapush.getInstance().callUpdateSubscriptions(
                    update,
                    runAttemptCount,
                    inputData.getLong("ENQUEUE_TIMESTAMP", 0))
        }
        ?: Result.success()
}
