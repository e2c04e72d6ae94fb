/*
 * Takes the Message of a tapped notification from a parcelable extra, hands it to
 * Jacapush.onNotificationClicked and then closes at once. create builds the intent that onCreate
 * reads, and both use the same extra key.
 */
package com.quavaren.push

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.quavaren.push.model.Message

/**
 * Activity that passes a clicked notification's [Message] on to [Jacapush] and then finishes.
 */
class NotificationActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.extras?.let { bundle ->
            bundle.classLoader = Message::class.java.classLoader
            // API 33 and up use the typed getParcelable, and older versions use the deprecated
            // untyped overload.
            val message = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelable("com.quavaren.push.EXTRA_NOTIFICATION_MESSAGE", Message::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelable<Message>("com.quavaren.push.EXTRA_NOTIFICATION_MESSAGE")
            }
            message?.let { Jacapush.getInstance().onNotificationClicked(this, it) }
        }
        // finish runs even when there are no extras or no message, so the activity never stays on
        // screen.
        finish()
    }

    companion object {
        @JvmStatic
        fun create(context: Context, message: Message): Intent {
            return Intent(context, NotificationActivity::class.java)
                .putExtra("com.quavaren.push.EXTRA_NOTIFICATION_MESSAGE", message)
        }
    }
}
