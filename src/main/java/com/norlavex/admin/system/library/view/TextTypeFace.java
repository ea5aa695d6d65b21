package com.norlavex.admin.system.library.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

/**
 * Typefaces loaded from the assets, kept once per file so that each font is read only once.
 */
public class TextTypeFace {

    private static final String TAG = "TextTypeFace";
    private static final HashMap<String, Typeface> cache = new HashMap<>();

    /**
     * The typeface of the asset font file, or null if it cannot be loaded.
     */
    public static Typeface get(Context ct, String asset) {
        // One lock for all lookups, so two threads cannot load the same font twice or change the
        // HashMap at once.
        synchronized (cache) {
            if (!cache.containsKey(asset)) {
                try {
                    cache.put(asset, Typeface.createFromAsset(ct.getAssets(), asset));
                } catch (Exception e) {
                    Log.e(TAG, "Could not load typeface " + asset, e);
                    // Failures are not cached, so a later call tries the asset again.
                    return null;
                }
            }
            return cache.get(asset);
        }
    }
}
