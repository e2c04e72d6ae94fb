/*
 * An Api of type APTIVADA, made from its JSON settings within the api package.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class Aptivada extends Api {

    Aptivada(JsonObject settings) {
        super(ApiType.APTIVADA, settings);
    }

}
