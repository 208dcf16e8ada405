/*
 * Holds one Volley ImageLoader for the whole process. The first getInstance creates it with a
 * request queue on the application context and an in-memory URL-keyed cache. Later calls return
 * that same instance and ignore their context.
 */
package custom.online.adslib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleySingleton {
    private static VolleySingleton mInstance;
    private final ImageLoader mImageLoader;

    private VolleySingleton(Context ctx) {
        // The application context keeps the singleton from holding a reference to an activity.
        mImageLoader = new ImageLoader(Volley.newRequestQueue(ctx.getApplicationContext()), new ImageLoader.ImageCache() {
            // With the default sizeOf, LruCache counts entries, so at most 10 bitmaps are kept and
            // the least recently used is evicted first.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(10);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized VolleySingleton getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new VolleySingleton(ctx);
        }
        return mInstance;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
