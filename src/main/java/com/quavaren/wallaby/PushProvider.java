package com.quavaren.wallaby;

/**
 * Identifies available push messaging providers.
 */
public enum PushProvider {
    /**
     * Provider chosen in initializePush; NONE means push is off.
     */
    NONE,
    URBAN_AIRSHIP,
    PARSE,
    JACAPUSH
}
