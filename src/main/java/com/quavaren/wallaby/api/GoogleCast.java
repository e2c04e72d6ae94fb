/*
 * Carries Google Cast settings as an Api of type GOOGLE_CAST.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class GoogleCast extends Api {

    GoogleCast(JsonObject settings) {
        super(ApiType.GOOGLE_CAST, settings);
    }

}
