package com.quavaren.wallaby;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.FragmentActivity;

import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Base of the main activity: loads the app config, shows its features and hands each intent to
 * onCheckIntent.
 */
public abstract class MainCommonActivity extends FragmentActivity implements FeatureSupportInterface {

    protected AppConfig _appConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        WallabyCommonApplication app = (WallabyCommonApplication) getApplication();
        // The config lives in the application, so it is parsed from assets once per process and
        // later activities reuse it.
        if (app.getAppConfig() == null) {
            try (Reader reader = new InputStreamReader(getAssets().open("app_config.json"), StandardCharsets.UTF_8)) {
                app.setAppConfig(AppConfig.fromJson(reader));
            } catch (IOException e) {
                // After a failure _appConfig stays null: no home feature is shown, feature links
                // do nothing, and getApiOfType gets null.
                Log.w("MainCommonActivity", "Error reading app config", e);
            }
        }
        _appConfig = app.getAppConfig();
        // A new activity starts at the home feature, and so does a restored one in a new process.
        boolean freshLaunch = app.isFreshLaunch();
        if ((freshLaunch || savedInstanceState == null) && _appConfig != null) {
            showFeature(_appConfig.getHomeFeature());
        }
        // Runs after the home feature is shown, so a feature the intent opens replaces it.
        onCheckIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the latest intent rather than the one that started the
        // activity.
        setIntent(intent);
        onCheckIntent(intent);
    }

    protected abstract void onCheckIntent(Intent intent);

    /**
     * Shows the feature whose id a link names; an unknown id changes nothing.
     */
    protected void showFeatureFromLink(String id) {
        AppSettings feature = _appConfig != null ? _appConfig.getFeature(id) : null;
        if (feature != null) {
            showFeature(feature);
        }
    }

    protected void showFeature(AppSettings feature) {
        setTitle(feature.getTitle());
        // replace removes the feature shown before, and nothing goes on the back stack.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.feature_container, AppSettingsFragment.newInstance(feature))
                .commit();
    }

    /**
     * Opens the page in a Custom Tab whose toolbar takes the background colour. Custom Tabs has no
     * text colour setting: it draws the title and buttons in a colour that contrasts with the toolbar.
     */
    protected void showWebsite(String url, int foreground, int background) {
        new CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder().setToolbarColor(background).build())
                .build()
                .launchUrl(this, Uri.parse(url));
    }

    @Override
    public Api getApiOfType(ApiType type) {
        return ApiType.getApiOfType(type, _appConfig, (PushManagerInterface) getApplication());
    }

    @Override
    public boolean isPushMessagingEnabled() {
        return ((PushManagerInterface) getApplication()).isPushMessagingEnabled();
    }
}
