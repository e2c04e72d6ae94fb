package com.quavaren.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * ImageLoader that keeps its images in the given cache.
 */
public class CacheImageLoader extends ImageLoader {

    /**
     * ImageLoader checks imageCache before it queues any request.
     */
    public CacheImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }
}
