package com.quavaren.push.model;

/**
 * Body of the push API's answer to a registration, subscription update or event.
 */
public class PushResponse {

    /**
     * Filled from the response JSON; a key missing from the body leaves false or null.
     */
    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
