package com.quavaren.wallaby.feature;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

/**
 * A feature's colours, read from the app config as "#RRGGBB" strings.
 */
public class FeatureColors {

    @SerializedName("foreground")
    private String _foreground;
    @SerializedName("background")
    private String _background;

    /**
     * Throws when the configured string is not a colour that Color.parseColor accepts.
     */
    public int getForeground() {
        return Color.parseColor(_foreground);
    }

    public int getBackground() {
        return Color.parseColor(_background);
    }
}
