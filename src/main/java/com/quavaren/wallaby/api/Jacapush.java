/*
 * JACAPUSH Api; the public constructor starts with empty settings, the other takes deserialized
 * ones.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class Jacapush extends Api {

    public Jacapush() {
        super(ApiType.JACAPUSH, new JsonObject());
    }

    Jacapush(JsonObject settings) {
        super(ApiType.JACAPUSH, settings);
    }

}
