package com.belrivio.pp.util;

import android.graphics.Bitmap;

import com.belrivio.pp.ThemeManager;

import java.util.HashMap;

/**
 * Cache of the theme's decoded resources (icons).
 */
public class ResourceCache {
    /**
     * Keyed by resource id. Every access holds the class lock.
     */
    private static final HashMap<Integer, Bitmap> icons = new HashMap<Integer, Bitmap>();

    public static synchronized Bitmap get(int id) {
        return icons.get(id);
    }

    public static synchronized void put(int id, Bitmap icon) {
        icons.put(id, icon);
    }

    /** Drops everything cached, e.g. after the theme changed, and reads the theme again. */
    public static void clear() {
        synchronized (ResourceCache.class) {
            icons.clear();
        }
        // Runs after the lock is released, so the cache lock is not held during the reload.
        ThemeManager.load();
    }
}
