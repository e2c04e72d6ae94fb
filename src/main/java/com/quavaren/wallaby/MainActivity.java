/*
 * Sends incoming intents to Jacapush when it is the active provider, and opens push message links
 * either as in-app features or as websites.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.quavaren.push.Jacapush;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.feature.FeatureColors;

/**
 * Main Activity that also handles links from Jacapush messages.
 */
public class MainActivity extends MainCommonActivity implements Jacapush.PushLinkHandler {

    @Override
    protected void onCheckIntent(Intent intent) {
        // Intents are skipped unless the Application implements PushManagerInterface and reports
        // JACAPUSH as its provider.
        boolean isJacapushActive = (getApplication() instanceof PushManagerInterface)
                && (((PushManagerInterface)getApplication()).getPushMessagingProvider() == PushProvider.JACAPUSH);
        if (isJacapushActive) {
            Jacapush.getInstance().handleIntent(intent, this);
        }
    }

    @Override
    public void openPushLink(String link) {
        Uri uri = Uri.parse(link);
        if (uri.getScheme() != null && uri.getScheme().startsWith("jav4-")) {
            String sourceId = uri.getHost();
            showFeatureFromLink(sourceId);
        } else if (_appConfig != null) {
            FeatureColors colors = _appConfig.getHomeFeature().getColors();
            showWebsite(link, colors.getForeground(), colors.getBackground());
        } else {
            showWebsite(link, Color.BLACK, Color.WHITE);
        }
    }
}
