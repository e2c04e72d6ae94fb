/*
 * Gson fills the three fields straight from the config JSON, and the lookups scan the lists in
 * config order.
 */
package com.quavaren.wallaby.data;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.feature.AppSettings;

import java.io.Reader;
import java.util.List;

/**
 * The app's configuration: its features, the home feature and the configured APIs.
 */
public class AppConfig {

    @SerializedName("home_feature_id")
    private int _homeFeatureId;
    @SerializedName("features")
    private List<AppSettings> _features;
    @SerializedName("apis")
    private List<Api> _apis;

    public static AppConfig fromJson(Reader reader) {
        // The converter is registered under the type it reports itself, so Gson uses it wherever
        // that type appears in the JSON.
        Api.ApiGsonConverter converter = new Api.ApiGsonConverter();
        return new GsonBuilder().registerTypeAdapter(converter.getType(), converter).create().fromJson(reader, AppConfig.class);
    }

    /**
     * Returns the first API of the type in config order, or null when none matches.
     */
    public Api getApiOfType(ApiType type) {
        for (Api api : _apis) {
            if (api.getType() == type) {
                return api;
            }
        }
        return null;
    }

    /**
     * The feature whose id a link names, or null.
     */
    public AppSettings getFeature(String id) {
        for (AppSettings feature : _features) {
            // Ids are compared as decimal text, so an id of 7 matches "7" but not "07" or " 7".
            if (String.valueOf(feature.getId()).equals(id)) {
                return feature;
            }
        }
        return null;
    }

    /**
     * Goes through getFeature by text, so an id that no feature has gives null; a config without
     * home_feature_id leaves the id at 0.
     */
    public AppSettings getHomeFeature() {
        return getFeature(String.valueOf(_homeFeatureId));
    }
}
