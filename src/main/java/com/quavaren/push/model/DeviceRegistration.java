/*
 * Request body for registerDevice: five string fields, with the @Json names giving the snake_case
 * keys the push API reads, such as package_name and device_id.
 */
package com.quavaren.push.model;

import com.squareup.moshi.Json;

/**
 * Registers this install's FCM token with the push API.
 */
public class DeviceRegistration {

    @Json(name = "package_name")
    private final String packageName;
    @Json(name = "version_name")
    private final String versionName;
    private final String token;
    @Json(name = "device_id")
    private final String deviceId;
    @Json(name = "device_type")
    private final String deviceType;

    public DeviceRegistration(String packageName, String versionName, String token, String deviceId, String deviceType) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.token = token;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
    }

    @Override
    public String toString() {
        // The log form carries the full token and device id, so the output identifies this
        // install.
        return "DeviceRegistration{" + packageName + " " + versionName + ", token=" + token + ", device=" + deviceId + " (" + deviceType + ")}";
    }
}
