package com.quavaren.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * Gives out the app's shared Volley request queue and image loader.
 */
public interface VolleyProvider {

    RequestQueue getRequestQueue();

    ImageLoader getImageLoader();
}
