package com.belrazo.binder.c;

/**
 * Colors in the form SVG styles take.
 */
final class ColorUtil {

    private ColorUtil() {
    }

    /**
     * "#rrggbb" from the RGB part of color; the alpha byte is dropped.
     */
    static String toCssColor(int color) {
        return String.format("#%06x", Integer.valueOf(color & 0xffffff));
    }
}
