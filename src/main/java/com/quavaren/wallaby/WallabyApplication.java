/*
 * Chooses Jacapush as the push provider only when the app resources define a Jacapush client key
 * string. Jacapush's enabled flag is kept in line with the saved preference, both at startup and
 * whenever the user changes it.
 */
package com.quavaren.wallaby;

import android.util.Log;

import com.quavaren.push.Jacapush;

/**
 * Application that uses Jacapush for push messaging when a client key resource is present.
 */
public class WallabyApplication extends WallabyCommonApplication {

    public void setPushMessagingEnabled(boolean isEnabled) {
        super.setPushMessagingEnabled(isEnabled);
        // The superclass saves the preference first; Jacapush gets the flag only when it is the
        // provider.
        if (getPushMessagingProvider() == PushProvider.JACAPUSH) {
            Jacapush.getInstance().setEnabled(isEnabled);
        }
    }

    //------ Initialize push messaging

    @Override
    protected PushProvider initializePush(boolean isEnabled) {
        String packageName = getPackageName();
        // getIdentifier returns 0 for a missing resource, which here means Jacapush is not
        // configured.
        int jacapushClientKey = getResources().getIdentifier("settings_jacapush_client", "string", packageName);
        if (jacapushClientKey != 0) {
            Log.d("WallabyApplication", "initializePush: " + jacapushClientKey + ", isEnabled = " + isEnabled);
            // When present, the alternate package name replaces the package name in both the
            // constructor and packageName().
            int alternatePackageNameKey = getResources().getIdentifier("settings_alternate_package_name", "string", packageName);
            if (alternatePackageNameKey != 0) {
                packageName = getString(alternatePackageNameKey);
            }
            Jacapush.Builder builder = new Jacapush.Builder(this, packageName, getString(jacapushClientKey))
                    .packageName(packageName);
            // An optional base URL points Jacapush at another push API server.
            int baseUrlKey = getResources().getIdentifier("settings_jacapush_base_url", "string", getPackageName());
            if (baseUrlKey != 0) {
                builder.baseUrl(getString(baseUrlKey));
            }
            // initialize must come before getInstance so that the instance is configured when
            // setEnabled runs.
            Jacapush.initialize(builder);
            Jacapush.getInstance().setEnabled(isEnabled);
            return PushProvider.JACAPUSH;
        } else {
            Log.d("WallabyApplication", "initializePush: no client key");
            return PushProvider.NONE;
        }
    }
}
