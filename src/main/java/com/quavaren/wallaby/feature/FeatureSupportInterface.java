package com.quavaren.wallaby.feature;

import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;

/**
 * What a feature's screen asks of the activity that shows it.
 */
public interface FeatureSupportInterface {

    /**
     * Passed to hasSubscriptions, so feature subclasses can look up APIs through it.
     */
    Api getApiOfType(ApiType type);

    boolean isPushMessagingEnabled();
}
