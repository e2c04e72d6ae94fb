/*
 * Runs one process-wide push client that registers this device's Firebase messaging token with a
 * push server, keeps the server's topics and this device's subscriptions in a Room table, reports
 * receive and click events, and posts notifications. Server calls go through WorkManager requests,
 * and each package-private call* method makes one blocking Retrofit request and maps its outcome
 * to success, retry, or failure once an attempt cap is reached. The unique work names for topics,
 * subscriptions and registration are observed as LiveData to derive status values and to retry
 * registration. initialize must run before getInstance.
 */
package com.quavaren.push;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;
import androidx.room.Room;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.quavaren.jacapush.R;
import com.quavaren.push.model.DeviceRegistration;
import com.quavaren.push.model.Event;
import com.quavaren.push.model.Message;
import com.quavaren.push.model.PushResponse;
import com.quavaren.push.model.PushWorkResult;
import com.quavaren.push.model.Status;
import com.quavaren.push.model.Subscription;
import com.quavaren.push.model.SubscriptionUpdate;
import com.quavaren.push.model.Topic;
import com.quavaren.push.model.TopicList;
import com.quavaren.push.repository.PushDatabase;
import com.quavaren.push.repository.TopicDao;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.moshi.Moshi;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class Jacapush {

    /**
     * handleIntent calls this only when the tapped message has a non-empty link URL.
     */
    public interface PushLinkHandler {

        /**
         * Open the specified URL string.
         * @param urlString the url to open
         */
        void openPushLink(String urlString);
    }

    /**
     * Called from onMessageReceived only while push is enabled; returning true suppresses the
     * built-in notification, including the media download path.
     */
    public interface MessageHandler {

        boolean onMessageReceived(Message message);
    }

    /**
     * Receives one PushWorkResult from a call* method when it succeeds and when it gives up at its
     * attempt cap; intermediate retries are not reported.
     */
    public interface PushResultLogger {

        void onPushWorkResult(PushWorkResult result);
    }

    /**
     * Collects settings for the singleton. Only packageName and baseUrl can be set from outside;
     * every other field is filled with a default in build().
     */
    public static final class Builder {

        private final Context context;
        /**
         * Base64 of clientId:clientSecret, sent by AuthenticationInterceptor as a Basic
         * Authorization value; NO_WRAP keeps line breaks out of the header.
         */
        private final String token;
        private String packageName;
        private OkHttpClient okHttpClient;
        private Picasso picasso;
        private Moshi moshi;
        private Executor executor;
        private String baseUrl;
        /**
         * False by default, in which case build() adds no body-level HTTP logging interceptor.
         */
        private boolean extraLoggingEnabled;
        private MessageHandler messageHandler;
        private PushResultLogger pushResultLogger;

        public Builder(Context context, String clientId, String clientSecret) {
            this.context = context;
            // Encoding as UTF-8 before Base64 makes non-ASCII credentials produce the same header
            // on every device.
            token = Base64.encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        }

        public Builder packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        /**
         * Fills each unset dependency, then derives an HTTP client with authentication and 60 s
         * timeouts; initialize calls this under the class lock.
         */
        Jacapush build() {
            if (packageName == null) {
                packageName = context.getPackageName();
            }
            if (okHttpClient == null) {
                okHttpClient = new OkHttpClient.Builder().build();
            }
            // Picasso receives the client before the interceptor and timeouts are added below, so
            // image downloads carry no Authorization header and keep the client's own timeouts.
            if (picasso == null) {
                picasso = new Picasso.Builder(context)
                        .downloader(new OkHttp3Downloader(okHttpClient))
                        .build();
            }
            // newBuilder leaves the original client untouched and shares its connection pool; the
            // derived client replaces okHttpClient and is the one Retrofit uses.
            OkHttpClient.Builder builder = okHttpClient.newBuilder()
                    .addInterceptor(new AuthenticationInterceptor(token))
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS);
            if (extraLoggingEnabled) {
                HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                builder.addInterceptor(loggingInterceptor);
            }
            okHttpClient = builder.build();
            if (this.moshi == null) {
                moshi = new Moshi.Builder().build();
            }
            if (executor == null) {
                // A cached pool creates threads on demand, so DAO calls and topic checks submitted
                // close together do not queue behind each other.
                executor = Executors.newCachedThreadPool();
            }
            if (baseUrl == null) {
                // Retrofit requires a base URL ending in '/', which this default has; a value
                // passed to baseUrl without the trailing slash makes Retrofit.Builder throw in the
                // constructor.
                baseUrl = "https://push-api.example/";
            }
            return new Jacapush(context, packageName, okHttpClient, moshi, picasso, executor, baseUrl, messageHandler, pushResultLogger);
        }

    }

    private final static String TAG = Jacapush.class.getSimpleName();
    /**
     * Built once at class load from the OS release string and device model, and sent with every
     * device registration.
     */
    private final static String DEVICE_TYPE = "Android " + Build.VERSION.RELEASE + " - " + Build.MODEL;
    /**
     * volatile so the unlocked null checks in initialize and getInstance see an instance fully
     * constructed by another thread.
     */
    private static volatile Jacapush __instance;

    private final SharedPreferences sharedPreferences;
    private final WorkManager workManager;
    private final TopicDao topicDao;
    private final PushApi pushApi;
    private final Picasso picasso;
    private final Executor executor;
    private final MessageHandler messageHandler;
    private final PushResultLogger pushResultLogger;
    private final String deviceId;
    private final String versionName;
    private final String packageName;
    private final LiveData<Status> topicStatus;
    private final LiveData<Status> subscriptionStatus;
    private final MutableLiveData<Long> lastTopicSync;
    private final MutableLiveData<String> lastLogMessage;
    private final LiveData<List<WorkInfo>> registrationWork;
    private final Random random;

    /**
     * Wall-clock time of the last successful topic fetch in this process; it starts at 0, so the
     * first refresh check after launch always enqueues a fetch.
     */
    private long topicTimestamp;

    /**
     * Next notification id, cycling through 10 to 1023 under the class lock in
     * getNextNotificationId.
     */
    private Integer notificationId = 10;

    /**
     * Enqueues a fetch when more than 3,600,000 ms have passed since topicTimestamp or the table
     * is empty. Example: fetched at t=1,000,000 ms; at t=4,000,000 the sum 4,600,000 is not below
     * now, so nothing is enqueued unless getCount returns 0; at t=4,600,001 a fetch is enqueued.
     * It queries the DAO, so it is run from the executor or from callRegisterDevice.
     */
    private final Runnable getTopicsRunnable = new Runnable() {
        @Override
        public void run() {
            if (topicTimestamp + (60L * 60L * 1000L) < System.currentTimeMillis() || topicDao.getCount() == 0) {
                enqueueGetTopics();
            }
        }
    };

    /**
     * When an instance already exists, the unlocked check skips everything and the call returns
     * silently; the exception is raised only if another thread finished initialization between
     * that check and taking the lock. The constructor calls setValue and observeForever, so this
     * must run on the main thread.
     */
    public static void initialize(Builder builder) {
        if (__instance == null) {
            synchronized (Jacapush.class) {
                if (__instance != null) {
                    throw new IllegalStateException("Already initialized.");
                }
                __instance = builder.build();
            }
        }
    }

    /**
     * Throws IllegalStateException until initialize has completed; afterwards it returns the same
     * instance without locking.
     */
    public static Jacapush getInstance() {
        if (__instance == null) {
            synchronized (Jacapush.class) {
                if (__instance == null) {
                    throw new IllegalStateException("Jacapush.getInstance() called before initialized.");
                }
            }
        }
        return __instance;
    }

    private Jacapush(Context context,
                     String packageName,
                     OkHttpClient okHttpClient,
                     Moshi moshi,
                     Picasso picasso,
                     Executor executor,
                     String baseUrl,
                     MessageHandler messageHandler,
                     PushResultLogger pushResultLogger) {
        sharedPreferences = context.getSharedPreferences("com.quavaren.push.settings", Context.MODE_PRIVATE);
        workManager = WorkManager.getInstance(context);
        this.executor = executor;
        this.messageHandler = messageHandler;
        this.pushResultLogger = pushResultLogger;
        // The application context keeps the database from holding on to whatever activity or
        // service context was passed in.
        PushDatabase pushDatabase = Room.databaseBuilder(context.getApplicationContext(),
                PushDatabase.class,
                "com.quavaren.push.database")
                .build();
        topicDao = pushDatabase.topicDao();
        // Every API call goes through okHttpClient, which already carries the Authorization
        // interceptor from Builder.build, and Moshi converts request and response bodies.
        pushApi = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .client(okHttpClient)
                .build()
                .create(PushApi.class);

        this.picasso = picasso;

        this.packageName = packageName;

        String iid;
        try {
            // If InstanceId.get throws IOException, a random UUID is used instead; it is not
            // stored here, so a later launch may report a different device id to the server.
            iid = InstanceId.get(context);
        } catch (IOException e) {
            Log.w(TAG, "IOException getting device ID: " + e.getMessage(), e);
            iid = UUID.randomUUID().toString();
        }
        deviceId = iid;


        PackageInfo info = null;
        try {
            // Looks up the context's own package rather than packageName, which Builder may have
            // set differently; any lookup failure leaves versionName as "unknown".
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "NameNotFoundException getting package info for version name: " + e.getMessage(), e);
        }
        versionName = info != null ? info.versionName : "unknown";

        lastTopicSync = new MutableLiveData<>();
        // A stored 0 means no sync has completed yet, so the LiveData is left without a value and
        // observers get no callback until the first sync.
        long lastSync = sharedPreferences.getLong("LAST_TOPIC_SYNC", 0L);
        if (lastSync > 0L) {
            lastTopicSync.setValue(lastSync);
        }

        random = new Random();

        // Reports the first GET_TOPICS entry that is neither SUCCEEDED nor CANCELLED. FAILED, or
        // ENQUEUED after at least one run (a retry waiting out its backoff), gives ERROR; RUNNING,
        // BLOCKED or a first ENQUEUED gives LOADING. An empty list or all-finished entries give
        // NONE. Example: [SUCCEEDED, ENQUEUED with 2 attempts, RUNNING] maps to ERROR from the
        // second entry, and the third is ignored.
        topicStatus = Transformations.map(workManager.getWorkInfosForUniqueWorkLiveData("com.quavaren.push.GET_TOPICS"), workInfos -> {
            boolean isSuccess = true;
            Status status = Status.NONE;
            if (workInfos == null || workInfos.isEmpty()) {
                Log.d(TAG, "observed topic work infos: null or empty");
            } else {
                for (WorkInfo workInfo : workInfos) {
                    WorkInfo.State state = workInfo.getState();
                    Log.d(TAG, "observed topic work info " + workInfo.getId() + " (" + workInfo.getRunAttemptCount() + "): " + state);
                    isSuccess = isSuccess && (state == WorkInfo.State.SUCCEEDED || state == WorkInfo.State.CANCELLED);
                    if (!isSuccess && status == Status.NONE) {
                        status = state == WorkInfo.State.FAILED || (state == WorkInfo.State.ENQUEUED && workInfo.getRunAttemptCount() > 0) ? Status.ERROR : Status.LOADING;
                    }
                }
            }
            return status;
        });

        // Unlike topicStatus, a retry waiting in ENQUEUED shows LOADING here; only FAILED gives
        // ERROR. Transformations.map runs this only while the returned LiveData has an active
        // observer, so the pending cleanup below happens only while getSubscriptionStatus is
        // observed.
        subscriptionStatus = Transformations.map(workManager.getWorkInfosForUniqueWorkLiveData("com.quavaren.push.SUBSCRIPTION_WORK"), workInfos -> {
            boolean isSuccess = true;
            // failed work does not count as still in progress
            boolean inProgress = false;
            Status status = Status.NONE;
            if (workInfos == null || workInfos.isEmpty()) {
                Log.d(TAG, "observed subscription work infos: null or empty");
            } else {
                for (WorkInfo workInfo : workInfos) {
                    WorkInfo.State state = workInfo.getState();
                    Log.d(TAG, "observed subscription work info " + workInfo.getId() + " (" + workInfo.getRunAttemptCount() + "): " + state);
                    isSuccess = isSuccess && (state == WorkInfo.State.SUCCEEDED || state == WorkInfo.State.CANCELLED);
                    // ENQUEUED, RUNNING and BLOCKED all mark the work as still in progress.
                    if (state != WorkInfo.State.SUCCEEDED && state != WorkInfo.State.CANCELLED && state != WorkInfo.State.FAILED) {
                        inProgress = true;
                    }
                    if (!isSuccess && status == Status.NONE) {
                        status = state == WorkInfo.State.FAILED ? Status.ERROR : Status.LOADING;
                    }
                }
            }
            // Runs on every emission with nothing in progress, an empty list included, so pending
            // flags are cleared after success and after a final failure alike. The DAO call goes
            // to the executor because this mapping runs on the main thread.
            if (!inProgress) {
                Log.d(TAG, "no pending subscriptions in progress");
                executor.execute(topicDao::clearPendingSubscriptions);
            }
            return status;
        });

        // Holds the text of the most recent message, posted from onMessageReceived.
        lastLogMessage = new MutableLiveData<>();
        lastLogMessage.setValue("");

        // observeForever keeps registrationObserver active for the life of the process regardless
        // of any lifecycle; this class never removes it.
        registrationWork = workManager.getWorkInfosForUniqueWorkLiveData("com.quavaren.push.REGISTER_WORK");
        registrationWork.observeForever(registrationObserver);

        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id given to its builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context);
        }

        Log.d(TAG, "initialized: " + packageName + " " + versionName + " " + deviceId);

        // Starts the token comparison, which enqueues either a registration or a topic refresh
        // check.
        updateRegistration();
    }

    /**
     * Field initializers run before the constructor body, so this observer is already assigned
     * when the constructor registers it. Any FAILED entry triggers updateRegistration, and because
     * the token is stored only on success, that comparison enqueues a new registration. A FAILED
     * entry left from an earlier launch also triggers this once the WorkManager data loads.
     */
    private final Observer<List<WorkInfo>> registrationObserver = workInfos -> {
        Log.d(TAG, "monitor registration work: " + workInfos.size());
        if (workInfos.stream().anyMatch(i -> i.getState() == WorkInfo.State.FAILED)) {
            Log.d(TAG, "found failed registration");
            updateRegistration();
        }
    };

    /**
     * Returns true if notifications are enabled
     */
    public boolean isEnabled() {
        // Defaults to true, so push stays on until setEnabled(false); onMessageReceived is the
        // only reader here.
        return sharedPreferences.getBoolean("PUSH_ENABLED", true);
    }

    /**
     * Call this method to enable or disable push notifications.
     */
    public void setEnabled(boolean enabled) {
        // apply writes to disk asynchronously, but the in-memory value changes at once, so an
        // immediate isEnabled call already sees it.
        sharedPreferences.edit().putBoolean("PUSH_ENABLED", enabled).apply();
    }

    /**
     * Returns the DAO's LiveData at once; the refresh check runs on the executor, and when a fetch
     * is enqueued, observers receive the new rows after callGetTopics writes them.
     */
    public LiveData<List<Topic>> getTopics() {
        executor.execute(getTopicsRunnable);
        return topicDao.getAll();
    }

    public LiveData<Long> getLastTopicSync() {
        return lastTopicSync;
    }

    public LiveData<Status> getSubscriptionStatus() {
        return subscriptionStatus;
    }

    /**
     * Does nothing for an empty list. Each topic's isSubscribed value is taken as the desired
     * state: the topics are marked pending on the executor, and the whole list goes out as one
     * SubscriptionUpdate. The REPLACE policy cancels an earlier update still waiting or running,
     * so only the latest selection is sent.
     */
    public void updateSubscriptions(Context context, List<Topic> topics) {
        if (!topics.isEmpty()) {
            executor.execute(() -> {
                topicDao.updatePendingTopics(topics);
            });

            List<Subscription> subscriptions = new ArrayList<>(topics.size());
            for (Topic topic : topics) {
                subscriptions.add(new Subscription(topic.getTopicId(), topic.isSubscribed()));
            }

            SubscriptionUpdate update = new SubscriptionUpdate(deviceId, subscriptions);
            Log.d(TAG, "updateSubscriptions: " + update);
            enqueueSubscriptionUpdate(update, true);
        }
    }

    /**
     * Records the sync time only when no topic is still pending, so after a subscription change
     * the time advances only once the server has accepted it; postValue is used because callers
     * run off the main thread.
     */
    private void maybeUpdateTopicSyncTime() {
        if (topicDao.getPendingCount() == 0) {
            long now = System.currentTimeMillis();
            sharedPreferences.edit().putLong("LAST_TOPIC_SYNC", now).apply();
            lastTopicSync.postValue(now);
        }
    }

    /**
     * Fails once runAttempt reaches 20. With the EXPONENTIAL 10 s backoff from
     * enqueueSubscriptionUpdate, the waits double (10, 20, 40 s and so on), bounded by
     * WorkManager's five-hour maximum. A success=false body, a missing body, a non-2xx code and an
     * IOException are all retried the same way.
     */
    ListenableWorker.Result callUpdateSubscriptions(SubscriptionUpdate update, int runAttempt, long enqueuedAt) {
        Log.d(TAG, "callUpdateSubscriptions (" + runAttempt + "): " + update);
        Call<PushResponse> call = pushApi.updateSubscriptions(update);
        try {
            retrofit2.Response<PushResponse> response = call.execute();
            if (response.isSuccessful()) {
                PushResponse body = response.body();
                if (body != null) {
                    if (body.isSuccess()) {
                        Log.d(TAG, "subscriptions update success");
                        // The local table is written only after the server confirms, so stored
                        // subscriptions follow the server's view.
                        topicDao.updateSubscriptions(update.getSubscriptions());
                        maybeUpdateTopicSyncTime();
                        logPushWorkResult(new PushWorkResult(PushWorkResult.PushAction.SUBSCRIBE, true, runAttempt, enqueuedAt));
                        return ListenableWorker.Result.success();
                    } else {
                        Log.w(TAG, "subscription update failed: " + body.getMessage());
                    }
                } else {
                    Log.w(TAG, "subscription update missing body");
                }
            } else {
                Log.w(TAG, "subscription update failed: " + response.code() + " " + response.message());
            }
        } catch (IOException e) {
            Log.w(TAG, "subscription update failed", e);
        }

        if (runAttempt >= 20) {
            logPushWorkResult(new PushWorkResult(PushWorkResult.PushAction.SUBSCRIBE, false, runAttempt, enqueuedAt));
            return ListenableWorker.Result.failure();
        } else {
            return ListenableWorker.Result.retry();
        }
    }

    /**
     * Returns true only when the intent holds a parcelled Message with a non-empty link URL, after
     * passing that URL to handler; onNotificationClicked puts this extra on the launch intent. The
     * class loader must be set before getParcelable, or the Bundle cannot unparcel the Message
     * class.
     */
    public boolean handleIntent(Intent intent, PushLinkHandler handler) {
        boolean result = false;
        if (intent.hasExtra("com.quavaren.push.EXTRA_PUSH_MESSAGE")) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                extras.setClassLoader(Message.class.getClassLoader());
                Message message = extras.getParcelable("com.quavaren.push.EXTRA_PUSH_MESSAGE");
                if (message != null) {
                    if (message.getLinkUrl() != null && !message.getLinkUrl().isEmpty()) {
                        result = true;
                        handler.openPushLink(message.getLinkUrl());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Enqueues registration of token, replacing any registration still pending.
     */
    void registerDevice(String token) {
        enqueueDeviceRegistration(token);
    }

    /**
     * The stored token is written only after the server confirms, so a failed registration is
     * tried again by registrationObserver, and on the next launch. A topic refresh check follows
     * on the worker thread. Up to 40 attempts are allowed; with a linear 60 s backoff the gaps
     * grow 1, 2, 3 minutes and so on.
     */
    ListenableWorker.Result callRegisterDevice(String token, int runAttempt, long enqueuedAt) {
        // packageName may differ from the app's real package when set through Builder, while
        // versionName comes from the context's own package.
        DeviceRegistration registration = new DeviceRegistration(packageName, versionName, token, deviceId, DEVICE_TYPE);

        Log.d(TAG, "register device (" + runAttempt + "): " + registration);
        Call<PushResponse> call = pushApi.registerDevice(registration);

        try {
            retrofit2.Response<PushResponse> response = call.execute();
            if (response.isSuccessful()) {
                PushResponse body = response.body();
                if (body != null) {
                    if (body.isSuccess()) {
                        Log.d(TAG, "register device success");
                        sharedPreferences.edit().putString("REGISTERED_TOKEN", token).apply();
                        logPushWorkResult(new PushWorkResult(PushWorkResult.PushAction.REGISTER, true, runAttempt, enqueuedAt));
                        getTopicsRunnable.run();
                        return ListenableWorker.Result.success();
                    } else {
                        Log.w(TAG, "register device failed: " + body.getMessage());
                    }
                } else {
                    Log.w(TAG, "register device missing body");
                }
            } else {
                Log.w(TAG, "register device failed: " + response.code() + " " + response.message());
            }
        } catch (IOException e) {
            Log.w(TAG, "register device failed", e);
        }
        if (runAttempt >= 40) {
            logPushWorkResult(new PushWorkResult(PushWorkResult.PushAction.REGISTER, false, runAttempt, enqueuedAt));
            return ListenableWorker.Result.failure();
        } else {
            return ListenableWorker.Result.retry();
        }
    }

    /**
     * The receive event is enqueued before the enabled check, so it is reported even when push is
     * disabled or messageHandler consumes the message. nextInt(120000) gives a delay of 0 to
     * 119,999 ms, spreading reports over two minutes. A message with a media URL goes to
     * NotificationWithMediaWorker under a network constraint instead of to showNotification.
     */
    void onMessageReceived(Context context, Message message) {
        lastLogMessage.postValue(message.toString());
        long delay = random.nextInt(2 * 60 * 1000);
        Log.d(TAG, "onMessageReceived: " + message + ", initial delay = " + delay);
        enqueueReceiveEvent(message.getId(), delay);
        if (isEnabled()) {

            if (messageHandler == null || !messageHandler.onMessageReceived(message)) {
                if (message.getMediaUrl() != null && !message.getMediaUrl().isEmpty()) {
                    enqueueMessage(message);
                    return;
                }
                showNotification(context, message);
                return;
            }
        }
        Log.d(TAG, "message received while not enabled");
    }

    private void enqueueMessage(Message message) {
        Log.d(TAG, "enqueue message");
        // Only these four fields reach the worker; Data.Builder.build throws when the serialized
        // payload exceeds WorkManager's 10240-byte limit, so a very long body fails here.
        Data data = new Data.Builder()
                .putInt("MESSAGE_ID", message.getId())
                .putString("MESSAGE_BODY", message.getBody())
                .putString("MESSAGE_LINK_URL", message.getLinkUrl())
                .putString("MESSAGE_MEDIA_URL", message.getMediaUrl())
                .build();
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // A plain enqueue without a unique name, so each message gets independent work that none
        // of the observed status values include.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotificationWithMediaWorker.class)
                .setConstraints(constraints)
                .setInputData(data)
                .build();
        workManager.enqueue(request);
    }

    /**
     * With replace false, APPEND_OR_REPLACE would chain the request after existing work, or start
     * it fresh if that work had failed or been cancelled; updateSubscriptions passes true.
     */
    private void enqueueSubscriptionUpdate(SubscriptionUpdate update, boolean replace) {
        Log.d(TAG, "enqueue subscription update");
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UpdateSubscriptionsWorker.class)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000L, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .setInputData(update.toWorkData())
                .build();
        workManager.enqueueUniqueWork("com.quavaren.push.SUBSCRIPTION_WORK", replace ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

    private void enqueueDeviceRegistration(String token) {
        Log.d(TAG, "enqueue device registration");
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RegisterDeviceWorker.class)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 60L * 1000L, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .setInputData(RegisterDeviceWorker.dataForToken(token))
                .build();
        // REPLACE cancels an older registration still waiting, so only the newest token is sent;
        // registrationObserver watches this unique name.
        workManager.enqueueUniqueWork("com.quavaren.push.REGISTER_WORK", ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * No backoff criteria are set, so retries use WorkManager's default exponential 30 s backoff.
     */
    private void enqueueReceiveEvent(int messageId, long initialDelay) {
        Log.d(TAG, "enqueue receive event");
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(EventWorker.class)
                .setConstraints(constraints)
                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .setInputData(EventWorker.dataForReceiveId(messageId))
                .build();
        workManager.enqueue(request);
    }

    /**
     * Same as the receive event but with click data; events have no unique name, so several
     * messages are reported independently.
     */
    private void enqueueClickEvent(int messageId, long initialDelay) {
        Log.d(TAG, "enqueue click event");
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(EventWorker.class)
                .setConstraints(constraints)
                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .setInputData(EventWorker.dataForClickId(messageId))
                .build();
        workManager.enqueue(request);
    }

    /**
     * REPLACE cancels a fetch already queued or running, and the new request starts its attempt
     * count again; topicStatus watches the same unique name.
     */
    private void enqueueGetTopics() {
        Log.d(TAG, "enqueue get topics");
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(GetTopicsWorker.class)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 60L * 1000L, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .setInputData(GetTopicsWorker.data())
                .build();
        workManager.enqueueUniqueWork("com.quavaren.push.GET_TOPICS", ExistingWorkPolicy.REPLACE, request);
    }

    void showNotification(Context context, Message message) {
        // Below API 33 no runtime permission is needed; from 33 on, the notification is skipped
        // without any message unless POST_NOTIFICATIONS is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // The same id serves as PendingIntent request code and notification id, so each live
            // notification keeps its own intent. Once ids wrap after 1014 values (10 to 1023), a
            // reused id replaces the older notification and FLAG_UPDATE_CURRENT swaps in the new
            // message.
            int id = getNextNotificationId();
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    id,
                    NotificationActivity.create(context, message),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.push_notification_channel_id))
                    .setAutoCancel(true)
                    .setContentText(message.getBody())
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                    .setShowWhen(true)
                    .setSmallIcon(R.drawable.ic_push_notification)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getBody()))
                    .setContentIntent(pendingIntent)
                    .setColor(ContextCompat.getColor(context, R.color.colorPrimary));

            // Picasso get() loads synchronously and throws if called on the main thread, so this
            // branch needs a background caller; after a failed load the big-text style set above
            // stays.
            if (message.getMediaUrl() != null && !message.getMediaUrl().isEmpty() && !message.getMediaUrl().trim().isEmpty()) {
                try {
                    Bitmap bitmap = picasso.load(message.getMediaUrl()).get();
                    NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().bigPicture(bitmap);
                    builder.setStyle(style);
                } catch (IOException | IllegalArgumentException e) {
                    Log.w(TAG, "Error loading push image: <" + message.getMediaUrl() + ">", e);
                }
            }

            NotificationManagerCompat.from(context).notify(id, builder.build());
        }
    }

    /**
     * Reports the click with a random delay of up to 119,999 ms, then relaunches the launcher
     * activity carrying the message for handleIntent. NEW_TASK is needed to start an activity from
     * a non-activity context, and CLEAR_TOP closes activities above an existing instance instead
     * of stacking another. Without a launch intent only the click event is enqueued.
     */
    void onNotificationClicked(Context context, Message message) {
        Log.d(TAG, "onNotificationClicked: " + message);
        long delay = random.nextInt(2 * 60 * 1000);
        enqueueClickEvent(message.getId(), delay);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.quavaren.push.EXTRA_PUSH_MESSAGE", message);
            context.startActivity(intent);
        }
    }

    /**
     * Builds a fresh click Event on each attempt and retries every kind of failure until
     * runAttempt reaches 20; nothing is written locally.
     */
    ListenableWorker.Result callClickEvent(int messageId, int runAttempt, long enqueuedAt) {
        Event event = Event.newClicked(messageId, deviceId);
        Log.d(TAG, "clicked event (" + runAttempt + "): " + event);
        Call<PushResponse> call = pushApi.logEvent(event);
        try {
            retrofit2.Response<PushResponse> response = call.execute();
            if (response.isSuccessful()) {
                PushResponse body = response.body();
                if (body != null) {
                    if (body.isSuccess()) {
                        Log.d(TAG, "click event success");
                        logPushWorkResult(new PushWorkResult(PushWorkResult.PushAction.CLICK, true, runAttempt, enqueuedAt));
                        return ListenableWorker.Result.success();
                    } else {
                        Log.w(TAG, "click event failed: " + body.getMessage());
                    }
                } else {
                    Log.w(TAG, "click event missing body");
                }
            } else {
                Log.w(TAG, "click event failed: " + response.code() + " " + response.message());
            }
        } catch (IOException e) {
            Log.w(TAG, "click event failed", e);
        }
        if (runAttempt >= 20) {
            logPushWorkResult(new PushWorkResult(PushWorkResult.PushAction.CLICK, false, runAttempt, enqueuedAt));
            return ListenableWorker.Result.failure();
        } else {
            return ListenableWorker.Result.retry();
        }
    }

    /**
     * Mirrors callClickEvent with a received Event and the same cap of 20.
     */
    ListenableWorker.Result callReceiveEvent(int messageId, int runAttempt, long enqueuedAt) {
        Event event = Event.newReceived(messageId, deviceId);
        Log.d(TAG, "receive event (" + runAttempt + "): " + event);
        Call<PushResponse> call = pushApi.logEvent(event);
        try {
            retrofit2.Response<PushResponse> response = call.execute();
            if (response.isSuccessful()) {
                PushResponse body = response.body();
                if (body != null) {
                    if (body.isSuccess()) {
                        Log.d(TAG, "receive event success");
                        logPushWorkResult(new PushWorkResult(PushWorkResult.PushAction.RECEIVE, true, runAttempt, enqueuedAt));
                        return ListenableWorker.Result.success();
                    } else {
                        Log.w(TAG, "receive event failed: " + body.getMessage());
                    }
                } else {
                    Log.w(TAG, "receive event missing body");
                }
            } else {
                Log.w(TAG, "receive event failed: " + response.code() + " " + response.message());
            }
        } catch (IOException e) {
            Log.w(TAG, "receive event failed", e);
        }
        if (runAttempt >= 20) {
            logPushWorkResult(new PushWorkResult(PushWorkResult.PushAction.RECEIVE, false, runAttempt, enqueuedAt));
            return ListenableWorker.Result.failure();
        } else {
            return ListenableWorker.Result.retry();
        }
    }

    /**
     * Any 2xx response counts as success: a null body or a list without topics becomes an empty
     * TopicList that is still passed to updateAll. topicTimestamp is set before the write,
     * restarting the one-hour window of getTopicsRunnable. Only non-2xx codes and IOExceptions are
     * retried, up to runAttempt 20, with the linear 60 s backoff from enqueueGetTopics.
     */
    ListenableWorker.Result callGetTopics(int runAttempt, long enqueuedAt) {
        Log.d(TAG, "get topics (" + runAttempt + ")");

        Call<TopicList> call = pushApi.getTopics(packageName, deviceId);
        try {
            retrofit2.Response<TopicList> response = call.execute();
            if (response.isSuccessful()) {
                TopicList body = response.body();
                if (body == null) {
                    Log.w(TAG, "getTopics returned null");
                    body = new TopicList(Collections.emptyList());
                } else if (!body.hasTopics()) {
                    Log.w(TAG, "getTopics internal null");
                    body = new TopicList(Collections.emptyList());
                }
                Log.d(TAG, "updating topics: " + body.size());
                topicTimestamp = System.currentTimeMillis();
                topicDao.updateAll(body);
                maybeUpdateTopicSyncTime();
                logPushWorkResult(new PushWorkResult(PushWorkResult.PushAction.TOPICS, true, runAttempt, enqueuedAt));
                return ListenableWorker.Result.success();
            } else {
                Log.w(TAG, "get topics failed: " + response.code() + " " + response.message());
            }
        } catch (IOException e) {
            Log.w(TAG, "get topics failed", e);
        }
        if (runAttempt >= 20) {
            logPushWorkResult(new PushWorkResult(PushWorkResult.PushAction.TOPICS, false, runAttempt, enqueuedAt));
            return ListenableWorker.Result.failure();
        } else {
            return ListenableWorker.Result.retry();
        }
    }

    /**
     * Firebase delivers the result to this listener on the main thread. A token that differs from
     * the stored one, including when none is stored, enqueues registration; an equal token only
     * runs the topic refresh check on the executor. A failed task or a null token is only logged.
     */
    private void updateRegistration() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                String token = task.getResult();
                if (token != null) {
                    String registeredToken = sharedPreferences.getString("REGISTERED_TOKEN", null);
                    Log.d(TAG, "updateRegistration " + registeredToken + " -> " + token);
                    if (!token.equals(registeredToken)) {
                        registerDevice(token);
                    } else {
                        executor.execute(getTopicsRunnable);
                    }
                } else {
                    Log.w(TAG, "null token");
                }
            } else {
                Log.w(TAG, "getInstanceId failed", task.getException());
            }
        });
    }

    /**
     * Runs synchronously on whichever thread called the call* method; a null logger drops the
     * result.
     */
    private void logPushWorkResult(PushWorkResult result) {
        if (pushResultLogger != null) {
            pushResultLogger.onPushWorkResult(result);
        }
    }

    /**
     * Adds the Basic credential to every request made by the Retrofit client; addHeader appends
     * rather than replaces, so a request that already has an Authorization header would send both.
     */
    private static class AuthenticationInterceptor implements Interceptor {

        private final String authenticationHeader;

        AuthenticationInterceptor(String token) {
            authenticationHeader = "Basic " + token;
        }

        @NonNull
        @Override
        public okhttp3.Response intercept(@NonNull Chain chain) throws IOException {
            Request request = chain.request().newBuilder().addHeader("Authorization", authenticationHeader).build();
            return chain.proceed(request);
        }

    }

    /**
     * The caller checks for API 26 first. Creating a channel whose id already exists leaves its
     * importance, vibration and lockscreen settings as they were; only name and description
     * changes take effect.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void createNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(
                    context.getString(R.string.push_notification_channel_id),
                    context.getString(R.string.push_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getString(R.string.push_notification_channel_description));
            channel.setShowBadge(true);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Hands out 10, 11, ..., 1023, then starts again at 10: after 1023 is returned the counter
     * holds 1024, which the next call resets. Locking on the class keeps concurrent callers from
     * receiving the same id within one cycle.
     */
    private int getNextNotificationId() {
        synchronized (Jacapush.class) {
            if (notificationId > 1023) {
                notificationId = 10;
            }
            int id = this.notificationId;
            this.notificationId++;
            return id;
        }
    }

}
