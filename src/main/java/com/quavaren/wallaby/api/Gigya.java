/*
 * Carries the settings of a Gigya API as an Api of type GIGYA.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class Gigya extends Api {

    Gigya(JsonObject settings) {
        super(ApiType.GIGYA, settings);
    }

}
