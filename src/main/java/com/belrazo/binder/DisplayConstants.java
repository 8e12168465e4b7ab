/*
 * Interface of shared display constants: two-element int and float size pairs and colour ints, all
 * implicitly public static final. The fields are final but the arrays they hold are shared and
 * writable, so an element changed by one caller changes for every reader. Color.rgb makes the two
 * named colours fully opaque.
 */
package com.belrazo.binder;

import android.graphics.Color;

public interface DisplayConstants {
    int[] thumbnailSize = new int[]{320, 280};
    int[] avatarSize = new int[]{320, 280};
    int[] iconSize = new int[]{320, 280};
    int[] bannerSize = new int[]{280, 280};
    int[] largeImageSize = new int[]{1024, 1024};
    float[] pdfPageSizeLetter = new float[]{138.0F, 164.05103F};
    float[] pdfPageSizeWide = new float[]{196.0F, 233.0F};
    float[] photoSizeSmall = new float[]{139.0F, 183.0F};
    float[] photoSizeLarge = new float[]{185.0F, 242.0F};
    float[] cropSize = new float[]{140.0F, 140.0F};
    float[] squareSize = new float[]{180.0F, 180.0F};
    float[] smallSquareSize = new float[]{92.0F, 92.0F};
    float[] cardSize = new float[]{92.0F, 96.0F};
    float[] listItemSize = new float[]{98.0F, 110.0F};
    int defaultColor = Color.rgb(255, 255, 255);
    int accentColor = Color.rgb(255, 165, 0);
    int[] colorPalette = new int[]{-16759655, -12429056, -10092544, -10289053, -8761088};
}
