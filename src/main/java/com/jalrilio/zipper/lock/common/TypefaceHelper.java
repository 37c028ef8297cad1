/*
 * Loads typefaces from the app's "fonts/" asset folder and caches them by file name, so each font
 * is created only once per process.
 */
package com.jalrilio.zipper.lock.common;

import android.content.Context;
import android.graphics.Typeface;

import androidx.collection.SimpleArrayMap;

public class TypefaceHelper {
    /**
     * Shared by all callers. Reads and writes to it happen only while holding its own lock.
     */
    private static final SimpleArrayMap<String, Typeface> cache = new SimpleArrayMap<>();

    /**
     * Any exception returns null without caching anything, so a failed name is tried again on the
     * next call.
     */
    public static Typeface get(Context c, String name) {
        try {
            synchronized (cache) {
                if (!cache.containsKey(name)) {
                    Typeface t = Typeface.createFromAsset(c.getAssets(),
                            "fonts/" + name);
                    cache.put(name, t);
                    return t;
                }
                return cache.get(name);
            }
        } catch (Exception ex) {
            return null;
        }
    }
}
