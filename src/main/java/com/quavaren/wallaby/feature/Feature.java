/*
 * Each field maps to a JSON key through @SerializedName. The constructor sets every field except
 * _colors, which only Gson fills. The parcel holds no Android types, only two strings. Because of
 * that, whatever Gson can serialise about a subclass survives a trip through an Intent or saved
 * state.
 */
package com.quavaren.wallaby.feature;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Base of the app's features (screens), as read from the app config. A feature is parcelled as its
 * class name and its fields in JSON, so subclasses need no CREATOR of their own.
 */
public abstract class Feature implements Parcelable {

    public enum DisplayType {
        LIST
    }

    public enum DetailDisplayType {
        NONE
    }

    @SerializedName("id")
    protected int _id;
    @SerializedName("title")
    protected String _title;
    @SerializedName("display_type")
    protected DisplayType _displayType;
    @SerializedName("description_html")
    protected String _descriptionHtml;
    @SerializedName("tags")
    protected List<String> _tags;
    @SerializedName("image_url")
    protected String _imageUrl;
    @SerializedName("sort_order")
    protected int _sortOrder;
    @SerializedName("detail_display_type")
    protected DetailDisplayType _detailDisplayType;
    @SerializedName("browse_image_position")
    protected int _browseImagePosition;
    @SerializedName("settings")
    protected JsonObject _settings;
    /**
     * Not set by the constructor, so it stays null unless the JSON being read has a "colors"
     * object.
     */
    @SerializedName("colors")
    protected FeatureColors _colors;

    protected Feature(int id, String title, DisplayType displayType, String descriptionHtml, List<String> tags, String imageUrl, int sortOrder, DetailDisplayType detailDisplayType, int browseImagePosition, JsonObject settings) {
        _id = id;
        _title = title;
        _displayType = displayType;
        _descriptionHtml = descriptionHtml;
        _tags = tags;
        _imageUrl = imageUrl;
        _sortOrder = sortOrder;
        _detailDisplayType = detailDisplayType;
        _browseImagePosition = browseImagePosition;
        _settings = settings;
    }

    public int getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    public FeatureColors getColors() {
        return _colors;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written; the parcel holds only two strings.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The class name goes first because CREATOR needs it to choose the subclass before it
        // reads the JSON; the two writes and reads must stay in this order.
        dest.writeString(getClass().getName());
        // A plain Gson writes the runtime subclass's fields, so subclass settings travel with the
        // base ones.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<Feature> CREATOR = new Creator<Feature>() {
        @Override
        public Feature createFromParcel(Parcel in) {
            try {
                // A class name that does not load surfaces as BadParcelableException rather than
                // ClassNotFoundException.
                Class<?> featureClass = Class.forName(in.readString());
                // Gson builds the instance reflectively from the JSON, without calling the
                // subclass constructors.
                return (Feature) new Gson().fromJson(in.readString(), featureClass);
            } catch (ClassNotFoundException e) {
                throw new BadParcelableException(e);
            }
        }

        @Override
        public Feature[] newArray(int size) {
            // Returns an array of null slots, as Parcelable arrays expect.
            return new Feature[size];
        }
    };
}
