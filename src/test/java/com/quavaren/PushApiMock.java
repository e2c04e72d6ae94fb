/*
 * Used as a JUnit rule, it starts the server before each test and shuts it down after. In between,
 * every request is recorded before it is answered. A request is answered by its path prefix:
 * "/media" gets a picture file, "/topics" the topics JSON, and any other path the current answer.
 * Tests change topics or answer from the test thread while the server's threads read them, which
 * is why those fields are volatile. The static helpers run the main looper, query WorkManager by
 * worker class and run delayed work at once; the tests use them in place of real time.
 */
package com.quavaren;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.TestWorkerBuilder;

import com.quavaren.wallaby.R;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * A mock push API at the app's configured base URL, recording each request, plus the waits and
 * work runs that the tests share.
 */
public class PushApiMock extends ExternalResource {

    public final MockWebServer server = new MockWebServer();
    /**
     * Server threads append while the test thread reads, so the list copies on write.
     */
    public final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    /**
     * Two topics, "News" unsubscribed and "Sports" subscribed, unless a test replaces the JSON.
     */
    public volatile String topics = "{\"topics\":[{\"topic_id\":1,\"display_name\":\"News\",\"subscribed\":false},"
            + "{\"topic_id\":2,\"display_name\":\"Sports\",\"subscribed\":true}]}";
    /**
     * The default answer reports success; a test sets another to make a call fail.
     */
    public volatile MockResponse answer = new MockResponse().setBody("{\"success\":true}");

    @Override
    protected void before() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Recorded first, so media fetches count as requests too.
                requests.add(request);
                if (request.getPath().startsWith("/media")) {
                    try {
                        // The file path is relative to the working directory; a missing file fails
                        // the request with IllegalStateException.
                        return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(Paths.get("stubs/push-api/media/picture.png"))));
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
                // Prefix matching, so any path starting with "/topics" gets the topics JSON.
                return request.getPath().startsWith("/topics") ? new MockResponse().setBody(topics) : answer;
            }
        });
        // Listens on loopback at the port of the app's configured base URL, so the app's calls
        // reach this server.
        server.start(InetAddress.getLoopbackAddress(), Uri.parse(context.getString(R.string.settings_jacapush_base_url)).getPort());
    }

    @Override
    protected void after() {
        try {
            server.shutdown();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public List<String> bodies(String path) {
        // readUtf8 drains the recorded body's buffer, so a body reads in full only on the first
        // call that reaches it.
        return requests.stream().filter(r -> r.getPath().startsWith(path)).map(r -> r.getBody().readUtf8()).collect(Collectors.toList());
    }

    public long count(String path) {
        // Counts by path prefix, like bodies; the count grows while server threads keep recording.
        return requests.stream().filter(r -> r.getPath().startsWith(path)).count();
    }

    /**
     * Runs the main looper and the background threads until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) {
        // 20 s deadline; hitting it fails the test with "timed out" rather than returning.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the main looper 50 ms of its clock, then sleeps 20 ms of real time so
            // worker and HTTP threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static List<WorkInfo> work(Class<? extends ListenableWorker> workerClass) {
        try {
            // WorkManager tags each request with its worker's class name, so this returns that
            // worker's work in every state.
            return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(workerClass.getName()).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the worker of enqueued, delayed work now, with the input it was enqueued with.
     */
    public static ListenableWorker.Result runNow(Class<? extends Worker> workerClass, WorkInfo info) {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // The database read and doWork run on a thread of their own, and the result is
            // returned through the future.
            return Executors.newSingleThreadExecutor().submit(() -> {
                // WorkInfo does not expose the input data, so it is read from the stored WorkSpec
                // by the work's id.
                Data input = WorkManagerImpl.getInstance(context).getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString()).input;
                // Builds a new worker with that input and calls doWork directly, ignoring the
                // delay and constraints; the enqueued work itself is left in place.
                return TestWorkerBuilder.from(context, workerClass, Executors.newSingleThreadExecutor()).setInputData(input).build().doWork();
            }).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
