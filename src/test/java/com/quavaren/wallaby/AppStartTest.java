/*
 * Starts the app under Robolectric. It expects Jacapush to be the chosen push provider, with its
 * singleton already created. It also expects MainActivity to reach RESUMED with
 * AppSettingsFragment in the feature container.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;
import org.robolectric.RuntimeEnvironment;

import com.quavaren.push.Jacapush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsOnJacapushAndShowsTheSettingsFeature() {
        WallabyApplication app = (WallabyApplication) RuntimeEnvironment.getApplication();
        assertEquals(PushProvider.JACAPUSH, app.getPushMessagingProvider());
        assertNotNull(Jacapush.getInstance());
        // setup runs the activity through create, start, postCreate, resume and visible, so both
        // checks see a fully started activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Lifecycle.State.RESUMED, controller.get().getLifecycle().getCurrentState());
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.feature_container) instanceof AppSettingsFragment);
    }
}
