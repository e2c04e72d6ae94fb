/*
 * Carries the settings of a Localytics API as an Api of type LOCALYTICS.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class Localytics extends Api {

    Localytics(JsonObject settings) {
        super(ApiType.LOCALYTICS, settings);
    }

}
