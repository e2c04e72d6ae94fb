/*
 * An immutable push message that can be passed between Android components as a Parcelable. An id
 * of -1 is what PushMessagingService gives a message whose data has no id.
 */
package com.quavaren.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push message: its id, the text to show, and optional link and media URLs.
 */
public class Message implements Parcelable {

    private final int id;
    private final String body;
    private final String linkUrl;
    private final String mediaUrl;

    public Message(int id, String body, String linkUrl, String mediaUrl) {
        this.id = id;
        this.body = body;
        this.linkUrl = linkUrl;
        this.mediaUrl = mediaUrl;
    }

    /**
     * Reads the int and the three strings in the order writeToParcel writes them; changing either
     * order without the other mixes up the fields.
     */
    protected Message(Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readString());
    }

    /**
     * Required by Parcelable: Android looks up this static field to rebuild Messages and arrays of
     * them.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(body);
        dest.writeString(linkUrl);
        dest.writeString(mediaUrl);
    }

    @Override
    public String toString() {
        return "Message{" + id + ": " + body + ", link=" + linkUrl + ", media=" + mediaUrl + "}";
    }
}
