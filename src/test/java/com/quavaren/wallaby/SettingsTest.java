/*
 * Drives MainActivity's settings list against a PushApiMock server. The list has a push switch row
 * and a push subscriptions row whose status shows the last sync. startSettings waits until both
 * rows exist and the status no longer ends with never. chooseTopics clicks the subscriptions row
 * and returns the dialog it opens. Tests toggle topics, confirm, and then watch the status text
 * and the POST to /subscriptions. The failure test swaps FailedWorker in under the subscription
 * work's unique name to reach the failed state.
 */
package com.quavaren.wallaby;

import static com.quavaren.PushApiMock.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quavaren.PushApiMock;
import com.quavaren.push.Jacapush;
import com.quavaren.push.UpdateSubscriptionsWorker;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final PushApiMock api = new PushApiMock();

    private final WallabyApplication app = (WallabyApplication) RuntimeEnvironment.getApplication();

    /**
     * Stands for subscription work that has used up its retries.
     */
    public static class FailedWorker extends Worker {
        public FailedWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
            super(context, parameters);
        }

        @NonNull
        @Override
        public Result doWork() {
            // Returning failure makes WorkManager mark the work as failed with no retry.
            return Result.failure();
        }
    }

    private ListView startSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.settings_list);
        waitFor(() -> list.getChildCount() == 2 && !status(list).endsWith("never"));
        return list;
    }

    private static String status(ListView list) {
        // Reads the status of the last row, which is the subscriptions row while push is on.
        return ((TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.setting_status)).getText().toString();
    }

    private static AlertDialog chooseTopics(ListView list) {
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Idles the main looper so the dialog opened by the click is showing before ShadowDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void topicsShowTheSubscriptionsRowWithTheSyncTime() {
        ListView list = startSettings();
        assertEquals("Push subscriptions", ((TextView) list.getChildAt(1).findViewById(R.id.setting_title)).getText().toString());
        assertTrue(status(list), status(list).startsWith("Last updated: "));
    }

    @Test
    public void choosingTopicsSendsTheChangedOnesAndConfirmsThem() throws Exception {
        ListView list = startSettings();
        AlertDialog dialog = chooseTopics(list);
        // Topic 0 starts unsubscribed and topic 1 subscribed. Clicking item 0 flips only topic 0,
        // so exactly one changed topic should be sent.
        assertFalse(dialog.getListView().isItemChecked(0));
        assertTrue(dialog.getListView().isItemChecked(1));
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for exactly one POST to /subscriptions and for the status to return to Last
        // updated.
        waitFor(() -> api.count("/subscriptions") == 1 && status(list).startsWith("Last updated: "));
        JSONObject update = new JSONObject(api.bodies("/subscriptions").get(0));
        assertEquals(1, update.getJSONArray("subscriptions").length());
        // The single entry sent is the flipped topic, whose id in the mock data is 1.
        assertEquals(1, update.getJSONArray("subscriptions").getJSONObject(0).getInt("topic_id"));
        assertTrue(update.getJSONArray("subscriptions").getJSONObject(0).getBoolean("subscribed"));
        assertTrue(update.has("device_id"));
        // After confirmation, the reopened dialog shows topic 0 checked.
        assertTrue(chooseTopics(list).getListView().isItemChecked(0));
    }

    @Test
    public void failingUpdateShowsLoadingThenErrorAndFallsBack() {
        ListView list = startSettings();
        // Makes the mock answer with 500, so the subscription update request fails.
        api.answer = new MockResponse().setResponseCode(500);
        AlertDialog dialog = chooseTopics(list);
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until UpdateSubscriptionsWorker has run at least once and the status reads
        // Updating…. Meanwhile the pending choice is expected to stay checked.
        waitFor(() -> PushApiMock.work(UpdateSubscriptionsWorker.class).stream().anyMatch(w -> w.getRunAttemptCount() > 0)
                && status(list).equals("Updating…"));
        assertTrue(chooseTopics(list).getListView().isItemChecked(0));

        // Replaces the queued work under this unique name with FailedWorker. The status should
        // then show Update failed, and the dialog should fall back to the confirmed unchecked
        // state.
        WorkManager.getInstance(app).enqueueUniqueWork("com.quavaren.push.SUBSCRIPTION_WORK", ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.from(FailedWorker.class));
        waitFor(() -> status(list).equals("Update failed"));
        // chooseTopics runs on each check, so the dialog is reopened until topic 0 shows
        // unchecked.
        waitFor(() -> !chooseTopics(list).getListView().isItemChecked(0));
    }

    @Test
    public void pushSwitchOffHidesSubscriptionsAcrossStarts() {
        ListView list = startSettings();
        ((CompoundButton) list.getChildAt(0).findViewById(R.id.setting_switch)).performClick();
        // Turning the switch off is expected to remove the subscriptions row and disable both the
        // app setting and Jacapush.
        waitFor(() -> list.getChildCount() == 1);
        assertFalse(app.isPushMessagingEnabled());
        assertFalse(Jacapush.getInstance().isEnabled());

        // A fresh start must read the stored off state. Once the fragment can decide about the
        // subscriptions row, only the switch row is expected.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppSettingsFragment fragment = (AppSettingsFragment) again.getSupportFragmentManager().findFragmentById(R.id.feature_container);
        waitFor(fragment::canShowPushSubscriptions);
        assertEquals(1, ((ListView) again.findViewById(R.id.settings_list)).getChildCount());
    }
}
