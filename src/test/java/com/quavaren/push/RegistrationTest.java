/*
 * Registration is checked through the requests the mock server records and the token that the push
 * library stores in its shared preferences. The first test follows one app process over three
 * steps: the first start, a restart with the same token, and a new token from FCM. The second test
 * calls the register call directly with failing answers to check the retry rule.
 */
package com.quavaren.push;

import static com.quavaren.PushApiMock.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Build;

import androidx.work.ListenableWorker;

import com.google.firebase.messaging.FirebaseMessaging;
import com.quavaren.PushApiMock;
import com.quavaren.wallaby.WallabyApplication;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Rule
    public final PushApiMock api = new PushApiMock();

    private final WallabyApplication app = (WallabyApplication) RuntimeEnvironment.getApplication();
    /**
     * Opens the push library's preferences file, where the token the server accepted is kept under
     * "REGISTERED_TOKEN".
     */
    private final SharedPreferences preferences = app.getSharedPreferences("com.quavaren.push.settings", 0);

    @Test
    public void startRegistersOnceThenNewTokenRegistersAgain() throws Exception {
        // App startup has already run; a "/topics" request is taken as the sign that its calls
        // were made.
        waitFor(() -> api.count("/topics") > 0);
        // Reads the token the app registered with.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        JSONObject registration = new JSONObject(api.bodies("/devices").get(0));
        assertEquals("com.quavaren.wallaby", registration.getString("package_name"));
        assertEquals("1.0", registration.getString("version_name"));
        assertEquals(token, registration.getString("token"));
        assertEquals(InstanceId.get(app), registration.getString("device_id"));
        assertEquals("Android " + Build.VERSION.RELEASE + " - " + Build.MODEL, registration.getString("device_type"));
        // The first request sent carries Basic authorization.
        assertTrue(api.requests.get(0).getHeader("Authorization").startsWith("Basic "));
        // The token is stored only after the server accepts it; waiting here covers that
        // background step.
        waitFor(() -> token.equals(preferences.getString("REGISTERED_TOKEN", null)));

        // A second start with the same token only refreshes topics.
        long topicCalls = api.count("/topics");
        // Clearing the singleton lets onCreate build a new Jacapush, as a second app start would.
        ReflectionHelpers.setStaticField(Jacapush.class, "__instance", null);
        app.onCreate();
        waitFor(() -> api.count("/topics") > topicCalls);
        // The same token is not registered again; only topics are fetched.
        assertEquals(1, api.count("/devices"));

        // A new token from FCM triggers a new registration.
        Robolectric.buildService(PushMessagingService.class).create().get().onNewToken("new-token");
        waitFor(() -> "new-token".equals(preferences.getString("REGISTERED_TOKEN", null)));
        // The second "/devices" body carries the new token.
        assertEquals("new-token", new JSONObject(api.bodies("/devices").get(1)).getString("token"));
    }

    @Test
    public void everyFailedAnswerRetriesUntilAttemptForty() {
        Jacapush jacapush = Jacapush.getInstance();
        // A server error, an empty 204 reply, an explicit success of false and a dropped
        // connection.
        MockResponse[] failures = {
                new MockResponse().setResponseCode(500),
                new MockResponse().setResponseCode(204),
                new MockResponse().setBody("{\"success\":false,\"message\":\"no\"}"),
                new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)};
        for (MockResponse failure : failures) {
            api.answer = failure;
            // At attempt 1, each failure asks WorkManager to retry.
            assertEquals(ListenableWorker.Result.retry(), jacapush.callRegisterDevice("t", 1, 0));
        }
        // At attempt 40 the call gives up, though the answer is still a dropped connection.
        assertEquals(ListenableWorker.Result.failure(), jacapush.callRegisterDevice("t", 40, 0));
        // No failed attempt stores a token.
        assertEquals(null, preferences.getString("REGISTERED_TOKEN", null));
    }
}
