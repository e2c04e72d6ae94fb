package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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

        activity._appConfig = null;
        activity.openPushLink("https://example.com/other");
        assertEquals("https://example.com/other", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
