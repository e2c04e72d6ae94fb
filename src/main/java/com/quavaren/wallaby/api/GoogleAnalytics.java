/*
 * Carries Google Analytics settings as an Api of type GOOGLE_ANALYTICS.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class GoogleAnalytics extends Api {

    GoogleAnalytics(JsonObject settings) {
        super(ApiType.GOOGLE_ANALYTICS, settings);
    }

}
