/*
 * Exercises the app's configuration layer. It covers Api JSON parsing and writing, lookup of
 * configured APIs by ApiType, the User-Agent on the shared Volley request queue, and the
 * advertising ID gate. The PushApiMock rule supplies the server that requests go to, and app is
 * the Robolectric application instance. Tests that need the loaded AppConfig start MainActivity
 * first.
 */
package com.quavaren.wallaby;

import static com.quavaren.PushApiMock.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Build;

import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonParseException;
import com.quavaren.PushApiMock;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.Aptivada;
import com.quavaren.wallaby.api.Facebook;
import com.quavaren.wallaby.api.Gigya;
import com.quavaren.wallaby.api.GoogleAnalytics;
import com.quavaren.wallaby.api.GoogleCast;
import com.quavaren.wallaby.api.Jacapush;
import com.quavaren.wallaby.api.Localytics;
import com.quavaren.wallaby.api.OAuth;
import com.quavaren.wallaby.api.TritonLoyalty;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.api.UnknownApi;
import com.quavaren.wallaby.data.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Rule
    public final PushApiMock api = new PushApiMock();

    private final WallabyApplication app = (WallabyApplication) RuntimeEnvironment.getApplication();

    @Test
    public void apiSettingsRoundTripThroughTheirNumbers() {
        // Builds one entry per ApiType, with the type's number as type and its name as the key. It
        // then adds a type 4 entry, which the test expects ApiType.getForValue to map to UNKNOWN.
        StringBuilder json = new StringBuilder("[");
        for (ApiType type : ApiType.values()) {
            json.append("{\"type\":").append(type.getValue()).append(",\"settings\":{\"key\":\"").append(type).append("\"}},");
        }
        json.append("{\"type\":4,\"settings\":{\"key\":\"gap\"}}]");
        List<Api> apis = Api.fromJsonString(json.toString());
        // Lists the expected Api subclass for each ApiType. The loop assumes that fromJsonString
        // keeps the input order and that values() lists the types in this same order.
        Class<?>[] classes = {UnknownApi.class, Facebook.class, Twitter.class, Localytics.class, GoogleAnalytics.class,
                TritonLoyalty.class, GoogleCast.class, Gigya.class, Jacapush.class, Aptivada.class, OAuth.class};
        for (int i = 0; i < classes.length; i++) {
            assertEquals(ApiType.values()[i], apis.get(i).getType());
            assertEquals(classes[i], apis.get(i).getClass());
        }
        Api gap = apis.get(apis.size() - 1);
        assertTrue(gap instanceof UnknownApi);
        assertEquals(ApiType.UNKNOWN, ApiType.getForValue(4));
        // The unknown entry's settings must survive writing. The whole list must then compare
        // equal after a write-and-parse round trip, which relies on Api's equals.
        assertTrue(Api.toJsonString(apis).contains("\"key\":\"gap\""));
        assertEquals(apis, Api.fromJsonString(Api.toJsonString(apis)));
    }

    @Test
    public void malformedApiJsonIsEmptyAndMissingTypeIsAnError() {
        // Truncated JSON is expected to give an empty list rather than throw, while a well-formed
        // entry without a type must throw JsonParseException.
        assertTrue(Api.fromJsonString("[{\"type\":").isEmpty());
        assertThrows(JsonParseException.class, () -> Api.fromJsonString("[{\"settings\":{}}]"));
    }

    @Test
    public void configLoadsWithItsFeaturesAndApis() {
        // Starts MainActivity before calling getAppConfig, relying on that start to load the
        // config.
        Robolectric.buildActivity(MainActivity.class).setup();
        AppConfig config = app.getAppConfig();
        assertEquals("Settings", config.getHomeFeature().getTitle());
        assertEquals(Color.parseColor("#1B5E20"), config.getHomeFeature().getColors().getBackground());
        assertEquals(ApiType.GOOGLE_ANALYTICS, ApiType.getApiOfType(ApiType.GOOGLE_ANALYTICS, config, app).getType());
        // getApiOfType is expected to return null for a type the config lacks, and for JACAPUSH
        // when no application is passed.
        assertNull(ApiType.getApiOfType(ApiType.FACEBOOK, config, app));
        assertTrue(ApiType.getApiOfType(ApiType.JACAPUSH, config, app) instanceof Jacapush);
        assertNull(ApiType.getApiOfType(ApiType.JACAPUSH, config, null));
    }

    @Test
    public void requestQueueSendsTheAppUserAgent() {
        AtomicReference<String> answer = new AtomicReference<>();
        // The error listener also writes into answer, so the wait ends on failure too and the
        // failed assertion shows the error text.
        app.getRequestQueue().add(new StringRequest(api.server.url("/page").toString(), answer::set, error -> answer.set(error.toString())));
        waitFor(() -> answer.get() != null);
        assertEquals("{\"success\":true}", answer.get());
        // Reads the header from the request that the mock recorded for /page.
        String agent = api.requests.stream().filter(r -> r.getPath().equals("/page")).findFirst().get().getHeader("User-Agent");
        assertEquals("Wallaby/1.0 WallabyLib/1.0.1 (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ")", agent);
    }

    @Test
    public void advertisingIdRespectsLimitAdTracking() {
        // No Info has been set yet, so there is no ID. Once the Info has limit-ad-tracking on,
        // passing true gives null and passing false still gives the ID.
        assertNull(app.getAdvertisingId(false));
        app.setAdvertisingIdInfo(new AdvertisingIdClient.Info("ad-id", true));
        assertNull(app.getAdvertisingId(true));
        assertEquals("ad-id", app.getAdvertisingId(false));
    }
}
