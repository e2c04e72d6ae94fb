package com.quavaren.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

import okhttp3.OkHttpClient;

/**
 * Volley set up for the app: request queues that send through OkHttp, and one shared image cache.
 */
public final class QuavaRenVolley {

    private static ImageLoader.ImageCache sharedImageCache;

    private QuavaRenVolley() {
    }

    /**
     * A started queue, cached on disk, whose requests go through the given client.
     */
    public static RequestQueue newOkHttpRequestQueue(Context context, OkHttpClient client) {
        // Responses are cached in a "volley" folder under the app's cache dir, which the system
        // may clear.
        RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new OkHttpStack(client)));
        // start() launches the cache and network threads. Requests added before then are not
        // processed.
        queue.start();
        return queue;
    }

    /**
     * One in-memory cache for all image loaders, sized to an eighth of the heap.
     */
    public static synchronized ImageLoader.ImageCache getSharedImageCache() {
        // Synchronized, so concurrent first calls still create only one cache.
        if (sharedImageCache == null) {
            // The limit and sizeOf both count bytes. With a 256 MB max heap, the cache holds up to
            // 32 MB of bitmaps.
            LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
            sharedImageCache = new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    // Keyed by whatever string ImageLoader passes as the url.
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            };
        }
        return sharedImageCache;
    }
}
