/*
 * Calls MainActivity.openPushLink on a started activity and reads the intent it starts through
 * Robolectric's shadow. With the config loaded, the tab's toolbar is expected to carry the home
 * feature's background color. After _appConfig is set to null, the toolbar is expected to fall
 * back to white.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;

import androidx.browser.customtabs.CustomTabsIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushLinkTest {

    @Test
    public void webLinkOpensThePageWithAndWithoutConfig() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openPushLink("https://example.com/story");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/story", opened.getDataString());
        assertEquals(Color.parseColor("#1B5E20"), opened.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));

        // Clearing the field directly tests the no-config path without restarting the activity.
        activity._appConfig = null;
        activity.openPushLink("https://example.com/other");
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com/other", opened.getDataString());
        assertEquals(Color.WHITE, opened.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
    }
}
