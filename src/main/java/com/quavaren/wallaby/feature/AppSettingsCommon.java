package com.quavaren.wallaby.feature;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * The settings feature: a push messaging switch and, where the app has them, push subscriptions.
 */
public abstract class AppSettingsCommon extends Feature {

    public enum SettingType {
        PUSH_MESSAGING,
        PUSH_SUBSCRIPTIONS,
        PUSH_SUBSCRIPTIONS_WITH_STATUS
    }

    protected AppSettingsCommon(int id, String title, DisplayType displayType, String descriptionHtml, List<String> tags, String imageUrl, int sortOrder, DetailDisplayType detailDisplayType, int browseImagePosition, JsonObject settings) {
        super(id, title, displayType, descriptionHtml, tags, imageUrl, sortOrder, detailDisplayType, browseImagePosition, settings);
    }

    protected abstract boolean hasSubscriptions(FeatureSupportInterface app);

    protected abstract AppSettings getAppSettings();

    protected abstract boolean hasSubscriptionStatus();

    /**
     * The push subscriptions row of this screen, with status when both the feature and the screen
     * show it; null when the app has no subscriptions.
     */
    public SettingType getSubscriptionSettingType(FeatureSupportInterface app, boolean screenHasStatus) {
        // This is checked first, so the status flags never matter when the app has no
        // subscriptions.
        if (!hasSubscriptions(app)) {
            return null;
        }
        // Status needs both flags. For example, a feature with status shown on a screen without
        // status gets plain PUSH_SUBSCRIPTIONS.
        return hasSubscriptionStatus() && screenHasStatus ? SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS : SettingType.PUSH_SUBSCRIPTIONS;
    }
}
