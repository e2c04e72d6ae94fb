/*
 * Carries the settings of a Facebook API as an Api of type FACEBOOK.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class Facebook extends Api {

    Facebook(JsonObject settings) {
        super(ApiType.FACEBOOK, settings);
    }

}
