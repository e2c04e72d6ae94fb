package com.quavaren.wallaby.data;

/**
 * An item of an audio RSS feed, shared between screens through the application.
 */
public class FeedItem {
}
