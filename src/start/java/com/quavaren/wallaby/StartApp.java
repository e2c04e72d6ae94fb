/*
 * Each step drives the app by direct calls and Robolectric shadows, then polls for the side
 * effects to settle. WorkManager's job list is one signal and the screen's row text is another.
 * Waiting uses waitFor, which idles the main looper's clock in 100 ms steps and sleeps the same on
 * the real clock, so background workers and HTTP calls can finish. Every printed screen line comes
 * from the rows of settings_list: each row's title, its status when shown, and its switch as [on]
 * or [off]. A wait that times out only ends that wait, and the run still prints what it finds.
 */
package com.quavaren.wallaby;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.google.firebase.messaging.RemoteMessage;
import com.quavaren.push.NotificationActivity;
import com.quavaren.push.PushMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app the way its users do, with Robolectric as the phone and HostApplication playing
 * Android's part: opens MainActivity from the launcher intent and prints what the screen shows.
 * Given topic names (-Dpush.subscribe), it chooses them in the subscriptions dialog. Given a
 * message (-Dpush.message, -Dpush.link, -Dpush.media), it delivers it to the app's messaging
 * service as FCM would, prints the notification, taps it and prints what opened. Last it prints
 * what the push API stand-in recorded. Run it with ./start (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * The application Robolectric built for this run; every call below reads its package, strings,
     * services and started activities from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible, as a launch would.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Startup enqueues background work; printing only once none is ENQUEUED or RUNNING shows
        // the screen after it settles. The result is ignored, so the screen prints after 30 s
        // anyway.
        waitFor(() -> workCount(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING) == 0, 30);
        printScreen(main.get());
        String subscribe = property("push.subscribe");
        if (subscribe != null) {
            // Names are split on commas without trimming, so "News, Sports" asks for " Sports",
            // which matches no topic.
            chooseTopics(main.get(), Arrays.asList(subscribe.split(",")));
        }
        String body = property("push.message");
        if (body != null) {
            sendMessage(main, body);
        }
        // The path is appended to the configured base URL as plain text, so any separating slash
        // must come from the base URL itself.
        System.out.println("Push API stand-in state: " + read(app.getString(R.string.settings_jacapush_base_url) + "state"));
    }

    /**
     * Taps the subscriptions row, checks just the named topics in the dialog and presses OK.
     */
    private void chooseTopics(MainActivity activity, List<String> names) throws InterruptedException {
        ListView list = activity.findViewById(R.id.settings_list);
        // The subscriptions row is taken to be the second row; a screen with fewer rows has
        // nothing to choose.
        if (list.getChildCount() < 2) {
            System.out.println("No push subscriptions row to choose topics in.");
            return;
        }
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Runs the click's queued main-thread work so the dialog is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView topics = dialog.getListView();
        for (int i = 0; i < topics.getCount(); i++) {
            // Clicks only rows whose checked state disagrees with the wanted list. With News
            // unchecked and Sports checked, asking for "News" clicks both rows: News turns on and
            // Sports turns off.
            if (topics.isItemChecked(i) != names.contains(topics.getItemAtPosition(i).toString())) {
                // No row view is passed; the click is made by position.
                topics.performItemClick(null, i, i);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String loading = app.getString(R.string.feature_app_settings_push_subscriptions_status_loading);
        // Waits until the unique subscription work has finished and the row's status has left the
        // loading text, so the screen printed next shows the outcome.
        waitFor(() -> subscriptionWorkFinished()
                && !((TextView) list.getChildAt(1).findViewById(R.id.setting_status)).getText().toString().equals(loading), 30);
        System.out.println("Subscribed to " + names + ":");
        printScreen(activity);
    }

    private void sendMessage(ActivityController<MainActivity> main, String body) throws Exception {
        Bundle data = new Bundle();
        // Unlike property(), this read keeps an empty value and only falls back to "1" when the
        // property is unset.
        data.putString("id", System.getProperty("push.id", "1"));
        data.putString("body", body);
        // Unset link or media values are put as null, the same as a message that lacks those keys.
        data.putString("link_url", property("push.link"));
        data.putString("media_url", property("push.media"));
        // Calls onMessageReceived on a freshly created service, with the data bundle in FCM's
        // message form.
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        if (!waitFor(() -> !shadowOf(notificationManager).getAllNotifications().isEmpty(), 30)) {
            System.out.println("No notification posted.");
        } else {
            // Only the first posted notification is printed and tapped.
            Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " [" + notification.extras.getString(Notification.EXTRA_TEMPLATE) + "]");
            // Sending the content intent makes Robolectric record the activity it starts instead
            // of launching it.
            notification.contentIntent.send();
            // The recorded intent is given to NotificationActivity, whose own start of the next
            // activity is recorded in turn.
            Robolectric.buildActivity(NotificationActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            // That next intent goes to the MainActivity already running, as a singleTop-style new
            // intent, and the looper is idled so it is handled.
            main.newIntent(shadowOf(app).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idle();
            // Whatever MainActivity started while handling the intent, such as a browser tab; null
            // means the tap stayed in MainActivity.
            Intent opened = shadowOf(app).getNextStartedActivity();
            if (opened != null) {
                // The mask drops the alpha byte, so a colour of 0xFF2196F3 prints as "#2196F3".
                String toolbar = opened.hasExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR) ? String.format(" with toolbar colour #%06X",
                        0xFFFFFF & opened.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0)) : "";
                System.out.println("Tap opened: " + opened.getAction() + " " + opened.getData() + toolbar);
            } else {
                System.out.println("Tap opened MainActivity:");
                printScreen(main.get());
            }
        }
        System.out.println("Waiting for the message's events (sent after a random delay of up to 2 minutes)...");
        // 180 s covers the two-minute random delay with room to spare.
        waitFor(() -> workCount(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING) == 0, 180);
    }

    private void printScreen(MainActivity activity) {
        System.out.println("Screen: " + activity.getTitle());
        ListView list = activity.findViewById(R.id.settings_list);
        // A screen without settings_list prints only its title. getChildCount counts the row views
        // laid out, not every item of the adapter.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            StringBuilder line = new StringBuilder("  ").append(((TextView) row.findViewById(R.id.setting_title)).getText());
            TextView status = row.findViewById(R.id.setting_status);
            if (status.getVisibility() == View.VISIBLE) {
                line.append(" - ").append(status.getText());
            }
            CompoundButton toggle = row.findViewById(R.id.setting_switch);
            if (toggle.getVisibility() == View.VISIBLE) {
                line.append(toggle.isChecked() ? " [on]" : " [off]");
            }
            System.out.println(line);
        }
    }

    private boolean subscriptionWorkFinished() {
        try {
            List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("com.quavaren.push.SUBSCRIPTION_WORK").get();
            // An empty list counts as unfinished, so the wait lasts until the subscription work
            // has at least been enqueued.
            return !work.isEmpty() && work.stream().allMatch(info -> info.getState().isFinished());
        } catch (Exception e) {
            // Checked exceptions from the future's get are rethrown unchecked so the lambdas in
            // waitFor can call this.
            throw new IllegalStateException(e);
        }
    }

    private int workCount(WorkInfo.State... states) {
        try {
            // Counts work in any of the given states, across every worker class.
            return WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(states)).get().size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the main looper and the real clock run together until the condition holds.
     */
    private static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The long literal keeps seconds times 1000 from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Moves the looper's clock 100 ms so delayed main-thread messages run. The real sleep
            // below gives other threads the same time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        // false on timeout; most callers ignore it and go on.
        return false;
    }

    private static String property(String name) {
        String value = System.getProperty(name);
        // An empty -D value counts as unset.
        return value == null || value.isEmpty() ? null : value;
    }

    private static String read(String url) throws Exception {
        // The stream is closed on every path; the whole body is decoded as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
