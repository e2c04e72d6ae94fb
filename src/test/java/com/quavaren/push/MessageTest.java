/*
 * Messages enter through PushMessagingService.onMessageReceived with an FCM-style data bundle. The
 * posted notification is read from the shadow NotificationManager, and a tap is followed by
 * replaying contentIntent through NotificationActivity into MainActivity. Reported events are
 * checked by running the EventWorker work at once and parsing what reached "/events" on the mock
 * server. The rule gives each test its own server and request log.
 */
package com.quavaren.push;

import static com.quavaren.PushApiMock.runNow;
import static com.quavaren.PushApiMock.waitFor;
import static com.quavaren.PushApiMock.work;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.testing.TestWorkerBuilder;

import com.google.firebase.messaging.RemoteMessage;
import com.quavaren.PushApiMock;
import com.quavaren.push.model.Message;
import com.quavaren.wallaby.MainActivity;
import com.quavaren.wallaby.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    /**
     * Starts a fresh mock server before each test and shuts it down after.
     */
    @Rule
    public final PushApiMock api = new PushApiMock();

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /**
     * Uses the same data keys as the app's real messages; a null link or media is put as null.
     */
    private void deliver(String id, String body, String link, String media) {
        Bundle data = new Bundle();
        data.putString("id", id);
        data.putString("body", body);
        data.putString("link_url", link);
        data.putString("media_url", media);
        // A service is built and created for each delivery.
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private Notification notification() {
        // Waits up to 20 s for the first notification before reading it.
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    /**
     * Runs every EventWorker work now, then returns the first event whose "event" field is the
     * kind asked for. After one delivery, runEvent("received") finds that message's event. No
     * match fails the test.
     */
    private JSONObject runEvent(String kind) throws Exception {
        for (WorkInfo info : work(EventWorker.class)) {
            // Each run must succeed, or no event body is checked.
            assertEquals(ListenableWorker.Result.success(), runNow(EventWorker.class, info));
        }
        for (String body : api.bodies("/events")) {
            JSONObject event = new JSONObject(body);
            if (event.getString("event").equals(kind)) {
                return event;
            }
        }
        throw new AssertionError("no " + kind + " event");
    }

    @Test
    public void receivedMessageIsNotifiedAndReported() throws Exception {
        deliver("3", "Storm tonight", null, null);
        Notification notification = notification();
        assertEquals("Storm tonight", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.push_notification_channel_id), notification.getChannelId());
        // A message without media gets the big-text style.
        assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        // A tap goes to NotificationActivity first, not straight to the app.
        assertEquals(NotificationActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        JSONObject event = runEvent("received");
        assertEquals(3, event.getInt("message_id"));
        // Events identify the device by InstanceId.
        assertEquals(InstanceId.get(app), event.getString("device_id"));
    }

    @Test
    public void tappedNotificationReportsTheClickAndOpensTheLink() throws Exception {
        // MainActivity is set up first so the home fragment can be compared after the link opens.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Fragment home = main.get().getSupportFragmentManager().findFragmentById(R.id.feature_container);
        // The link uses the app's own scheme, so it opens inside MainActivity rather than in a
        // browser.
        deliver("4", "Settings changed", "jav4-wallaby://1", null);
        notification().contentIntent.send();
        // NotificationActivity handles the tapped intent and starts MainActivity, which
        // Robolectric records.
        Robolectric.buildActivity(NotificationActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(4, runEvent("clicked").getInt("message_id"));

        // The recorded intent goes to the running activity; idling lets the fragment change happen
        // before the check.
        main.newIntent(launch);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(home, main.get().getSupportFragmentManager().findFragmentById(R.id.feature_container));
    }

    @Test
    public void pushOffPostsNothingButStillReports() throws Exception {
        // With push off, the app posts no notification but still reports the message as received.
        Jacapush.getInstance().setEnabled(false);
        deliver("5", "Quiet", null, null);
        assertEquals(5, runEvent("received").getInt("message_id"));
        // Checked after runEvent, whose looper idling would have let a notification post.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void mediaMessageShowsItsPicture() {
        // The media URL points at the mock server, which answers "/media" paths with a picture
        // file.
        deliver("6", "Look", null, api.server.url("/media/picture.png").toString());
        assertEquals(Notification.BigPictureStyle.class.getName(), notification().extras.getString(Notification.EXTRA_TEMPLATE));
        // A media message enqueues exactly one NotificationWithMediaWorker job.
        assertEquals(1, work(NotificationWithMediaWorker.class).size());
    }

    @Test
    public void messageWithoutLinkOpensNothing() {
        // The extra carries a message with a null link; handleIntent must return false and never
        // call back.
        Intent intent = new Intent().putExtra("com.quavaren.push.EXTRA_PUSH_MESSAGE", new Message(8, "No link", null, null));
        assertFalse(Jacapush.getInstance().handleIntent(intent, link -> {
            throw new AssertionError(link);
        }));
    }

    @Test
    public void eventWithoutIdIsDroppedWithoutACall() {
        // Empty input has no message id; the worker must still succeed without any "/events" call.
        ListenableWorker.Result result = TestWorkerBuilder.from(app, EventWorker.class, Executors.newSingleThreadExecutor())
                .setInputData(Data.EMPTY).build().doWork();
        assertEquals(ListenableWorker.Result.success(), result);
        assertEquals(0, api.count("/events"));
    }
}
