/*
 * Stand-in for the Calligraphy font library (uk.co.chrisjenx.calligraphy), which no registry here
 * serves: loads font assets once and keeps them, as the app's action bar and the context wrapper
 * expect.
 */
package uk.co.chrisjenx.calligraphy;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class TypefaceUtils {
    private static final String TAG = "TypefaceUtils";
    private static final Map<String, Typeface> sCache = new HashMap<String, Typeface>();

    private TypefaceUtils() {
    }

    /**
     * The typeface in the asset at filePath, loaded on first use and cached. Null when the asset
     * is missing or is no font (the failure is logged, and tried again on the next call).
     */
    public static Typeface load(AssetManager assets, String filePath) {
        synchronized (sCache) {
            Typeface typeface = sCache.get(filePath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(assets, filePath);
                    sCache.put(filePath, typeface);
                } catch (Exception e) {
                    Log.w(TAG, "Can't create asset from " + filePath + ": " + e);
                    return null;
                }
            }
            return typeface;
        }
    }
}
