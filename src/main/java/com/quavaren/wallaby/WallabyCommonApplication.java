/*
 * Holds state for the whole process: the push provider chosen once in onCreate, the push-enabled
 * preference in the "settings" SharedPreferences, the last advertising id info, networking objects
 * built on first use, and values shared between screens. Networking is layered: one OkHttpClient
 * stamps the User-Agent, the Volley request queue runs on that client, and the image loader runs
 * on that queue with a shared image cache.
 */
package com.quavaren.wallaby;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;

import java.util.ArrayList;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Base Application: push messaging setup and preference, advertising id, and shared networking.
 * Subclasses choose the push provider in initializePush(), called from onCreate() with the saved
 * enabled preference.
 */
public abstract class WallabyCommonApplication extends MultiDexApplication implements PushManagerInterface, AdvertisingIdInterface, VolleyProvider {

    /**
     * Stays NONE until onCreate stores the subclass's initializePush result.
     */
    private PushProvider _pushProvider = PushProvider.NONE;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("WallabyApplication", "onCreate");
        SharedPreferences sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        // Defaults to enabled when the preference was never saved.
        boolean isEnabled = sharedPreferences.getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true);
        // The subclass receives the saved flag so it can start its provider enabled or disabled.
        _pushProvider = initializePush(isEnabled);
    }

    @Override
    public PushProvider getPushMessagingProvider() {
        return _pushProvider;
    }

    @Override
    public boolean isPushMessagingEnabled() {
        SharedPreferences sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        // Reads the same key and default as onCreate, so a fresh install reports enabled.
        return sharedPreferences.getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true);
    }

    @Override
    public void setPushMessagingEnabled(boolean isEnabled) {
        SharedPreferences sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        // apply writes to disk asynchronously, but later reads in this process already see the new
        // value.
        sharedPreferences.edit().putBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", isEnabled).apply();
    }

    //------ Initialize push messaging

    protected abstract PushProvider initializePush(boolean isEnabled);

    private AdvertisingIdClient.Info _advertisingIdInfo;

    @Override
    public void setAdvertisingIdInfo(AdvertisingIdClient.Info info) {
        _advertisingIdInfo = info;
    }

    @Override
    public String getAdvertisingId(boolean respectLimitAdTracking) {
        // With no info the result is null; for example, respectLimitAdTracking true with limit
        // tracking on gives null, while false returns the id anyway.
        if (_advertisingIdInfo != null && (!respectLimitAdTracking || !_advertisingIdInfo.isLimitAdTrackingEnabled())) {
            return _advertisingIdInfo.getId();
        } else {
            return null;
        }
    }


    //--------- Volley networking and image loading

    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;

    @Override
    public RequestQueue getRequestQueue() {
        if (_requestQueue == null) {
            // Built on the first call and then reused; running on getOkHttpClient gives Volley
            // requests the same User-Agent header.
            _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this, getOkHttpClient());
        }
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        if (_imageLoader == null) {
            // Shares the single request queue, so image requests also go through the OkHttp
            // client.
            _imageLoader = new CacheImageLoader(getRequestQueue(), QuavaRenVolley.getSharedImageCache());
        }
        return _imageLoader;
    }

    private OkHttpClient okHttpClient;

    //--------- OkHttp

    public OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            PackageInfo info;
            try {
                info = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // Failing to find this app's own package info is treated as fatal and rethrown
                // unchecked.
                throw new RuntimeException(e);
            }

            // Locale.US keeps the formatting fixed; the result has the shape "App/appVersion
            // Library/libVersion (Android release; model Build/id)".
            String agent = String.format(Locale.US, "%s/%s %s/%s (Android %s; %s Build/%s)",
                    getString(R.string.app_name),
                    info.versionName,
                    getString(R.string.wallaby_library_name), getString(R.string.wallaby_library_version_format, getString(R.string.wallaby_version_code)),
                    Build.VERSION.RELEASE,
                    Build.MODEL,
                    Build.ID);

            // Every request carries the app's User-Agent
            okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        // header() replaces any User-Agent the request already had.
                        request = request.newBuilder().header("User-Agent", agent).build();
                        return chain.proceed(request);
                    })
                    .build();
        }
        return okHttpClient;
    }

    /**
     * Audio RSS feed items kept at application level for sharing between screens.
     */
    private ArrayList<FeedItem> _audioRssFeedItems;

    public ArrayList<FeedItem> getAudioRssFeedItems() {
        // Null until a screen stores items; the same list reference is handed back, not a copy.
        return _audioRssFeedItems;
    }

    public void setAudioRssFeedItems(ArrayList<FeedItem> items) {
        _audioRssFeedItems = items;
    }

    private boolean _freshLaunch = true;

    /**
     * Returns true only on the first call in this Application instance and false on every later
     * call.
     */
    boolean isFreshLaunch() {
        if (_freshLaunch) {
            _freshLaunch = false;
            return true;
        } else {
            return false;
        }
    }

    private AppConfig appConfig;

    public AppConfig getAppConfig() {
        // Null until setAppConfig is called.
        return appConfig;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

}
