package com.squareup.picasso;

/**
 * The project's own helper in Picasso's package, so it can reach the package-private
 * Picasso.cache.
 */
public class PicassoTools {

    /**
     * Empties Picasso's memory cache, so the next load of a changed file reads it again.
     */
    public static void clearCache(Picasso p) {
        p.cache.clear();
    }
}
