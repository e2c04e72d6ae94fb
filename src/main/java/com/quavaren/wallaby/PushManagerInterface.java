package com.quavaren.wallaby;

/**
 * The application's push messaging: which provider runs, and the user's on/off choice.
 */
public interface PushManagerInterface {

    PushProvider getPushMessagingProvider();

    boolean isPushMessagingEnabled();

    /**
     * AppSettingsCommonFragment calls this each time the push switch changes.
     */
    void setPushMessagingEnabled(boolean isEnabled);
}
