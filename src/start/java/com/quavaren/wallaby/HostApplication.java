package com.quavaren.wallaby;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;
import androidx.work.impl.WorkManagerImpl;

import com.quavaren.push.Jacapush;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

/**
 * The manifest's WallabyApplication, with the part that Android plays before the app's own code
 * runs: a validated Wi-Fi network, the notification permission the user grants, and WorkManager's
 * startup provider, which Robolectric does not run before Application.onCreate. After each test it
 * clears the process-wide singletons, which Robolectric keeps from one test to the next.
 */
public class HostApplication extends WallabyApplication implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        // All of this is set before super.onCreate, so the app's own start already sees a
        // connected Wi-Fi network.
        ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The network is validated and internet-capable, so a check for usable connectivity
        // passes, not only a check for a connected one.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
        // POST_NOTIFICATIONS is a runtime permission. Granting it here plays the user's part.
        shadowOf(this).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Done before super.onCreate so WorkManager.getInstance works as soon as the app's code
        // enqueues work.
        AppInitializer.getInstance(this).initializeComponent(WorkManagerInitializer.class);
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // Each static is reset so that the next test builds fresh instances against its own
        // application.
        ReflectionHelpers.setStaticField(Jacapush.class, "__instance", null);
        // Cleared together with the default instance, so neither outlives the test.
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        // Otherwise AppInitializer remembers WorkManagerInitializer as done and skips it in the
        // next test.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
    }
}
