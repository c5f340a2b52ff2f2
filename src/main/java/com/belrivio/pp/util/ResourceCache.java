package com.belrivio.pp.util;

/**
 * Cache of the theme's decoded resources (icons).
 */
public class ResourceCache {
    /** Drops everything cached, e.g. after the theme changed. */
    public static void clear() {
        // gap: [osd]
    }
}
