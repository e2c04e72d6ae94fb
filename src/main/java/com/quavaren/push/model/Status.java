package com.quavaren.push.model;

/**
 * State of a push work chain, as shown next to the subscriptions setting.
 */
public enum Status {
    NONE,
    LOADING,
    ERROR
}
