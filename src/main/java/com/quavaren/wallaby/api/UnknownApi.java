package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

/**
 * An API of a type this app does not know; its settings are kept as they were read.
 */
public class UnknownApi extends Api {

    /**
     * Takes the type it is given instead of a fixed one, so the read type is kept.
     */
    UnknownApi(ApiType type, JsonObject settings) {
        super(type, settings);
    }

}
