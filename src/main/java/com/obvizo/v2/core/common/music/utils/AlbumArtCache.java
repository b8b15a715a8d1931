/*
 * Holds one process-wide map from URL to decoded bitmap. fetch starts a new thread for each call
 * and posts the put and the callback together to the main looper, so a callback that reads
 * getBigImage always finds the image. Nothing removes duplicates: two fetches of one URL both
 * download, and the later put replaces the earlier.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** In-memory album art by URL, filled by fetch; read and written on the main thread only. */
public class AlbumArtCache {

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final Map<String, Bitmap> mBigImages = new HashMap<>();

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    public Bitmap getBigImage(String artUrl) {
        return mBigImages.get(artUrl);
    }

    /** Downloads artUrl off the main thread; once cached, runs onFetched on the main thread. */
    public void fetch(final String artUrl, final Runnable onFetched) {
        // The handler is created on the calling thread but bound to the main looper, so fetch may
        // be called from any thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (InputStream in = new URL(artUrl).openStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                // A stream that does not decode to an image is dropped: nothing is cached and
                // onFetched never runs, so the next play of that URL fetches again.
                if (bitmap != null) {
                    main.post(() -> {
                        mBigImages.put(artUrl, bitmap);
                        onFetched.run();
                    });
                }
            } catch (IOException ignored) {
                // The notification keeps its placeholder art.
            }
        }).start();
    }
}
