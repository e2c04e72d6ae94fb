/*
 * Carries Triton Loyalty settings as an Api of type TRITON_LOYALTY.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class TritonLoyalty extends Api {

    TritonLoyalty(JsonObject settings) {
        super(ApiType.TRITON_LOYALTY, settings);
    }

}
