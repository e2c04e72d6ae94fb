/*
 * Carries the settings of a Twitter API as an Api of type TWITTER.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class Twitter extends Api {

    Twitter(JsonObject settings) {
        super(ApiType.TWITTER, settings);
    }

}
