/*
 * Runs in the background to rebuild a Message from flat input keys and show it as a notification
 * through Jacapush.showNotification with the application context.
 */
package com.quavaren.push

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.quavaren.push.model.Message

/**
 * Worker to show the notification for a message that has media.
 */
class NotificationWithMediaWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {
    override fun doWork(): Result {
        Jacapush.getInstance().showNotification(
            applicationContext,
            Message(
                inputData.getInt("MESSAGE_ID", 0),
                inputData.getString("MESSAGE_BODY") ?: "",
                inputData.getString("MESSAGE_LINK_URL"),
                inputData.getString("MESSAGE_MEDIA_URL")
            )
        )
        // Success is returned whatever happens above, so this work is never retried.
        return Result.success()
    }
}
