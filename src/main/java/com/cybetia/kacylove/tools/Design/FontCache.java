package com.cybetia.kacylove.tools.Design;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one Typeface per asset path, so the custom views do not read the font file again for
 * every view.
 */
public class FontCache {

    private static Map<String, Typeface> fontCache = new HashMap<>();

    public static Typeface getFont(Context context, String assetPath) {
        Typeface typeface = fontCache.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            fontCache.put(assetPath, typeface);
        }
        return typeface;
    }
}
