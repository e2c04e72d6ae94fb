/*
 * Carries the settings of an OAuth API as an Api of type OAUTH.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class OAuth extends Api {

    OAuth(JsonObject settings) {
        super(ApiType.OAUTH, settings);
    }

}
