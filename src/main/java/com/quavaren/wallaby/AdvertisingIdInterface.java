package com.quavaren.wallaby;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Keeps the advertising id info for the app's screens and APIs.
 */
public interface AdvertisingIdInterface {

    void setAdvertisingIdInfo(AdvertisingIdClient.Info info);

    String getAdvertisingId(boolean respectLimitAdTracking);
}
