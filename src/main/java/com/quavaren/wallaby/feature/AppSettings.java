/*
 * Feature settings that rely on the common base and add three hooks: subscriptions count only when
 * the app has a JACAPUSH Api, a subscription status is always shown, and the object returns itself
 * as its settings.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.api.ApiType;

import java.util.List;

@SuppressLint("ParcelCreator")
public class AppSettings extends AppSettingsCommon {

	public AppSettings(int id, String title, Feature.DisplayType displayType, String descriptionHtml, List<String> tags, String imageUrl, int sortOrder, Feature.DetailDisplayType detailDisplayType, int browseImagePosition, JsonObject settings) {
		super(id, title, displayType, descriptionHtml, tags, imageUrl, sortOrder, detailDisplayType, browseImagePosition, settings);
	}

	@Override
	protected boolean hasSubscriptions(FeatureSupportInterface app) {
		// A null result means push subscriptions are unavailable.
		return app.getApiOfType(ApiType.JACAPUSH) != null;
	}

	@Override
	protected AppSettings getAppSettings() {
		return this;
	}

    @Override
    protected boolean hasSubscriptionStatus() {
        return true;
    }
}
