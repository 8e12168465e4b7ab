package com.belrazo.binder.screenshare.model;

import android.graphics.Point;

/**
 * The sharer's mouse cursor: the monitor it is on, its position within that monitor and, when
 * the cursor's look changed, the new cursor image.
 */
public class AnnotationElement {

    /**
     * Encoded image bytes (a format BitmapFactory decodes) and how many of them are used. An
     * empty image means the cursor kept its last look.
     */
    public static class CursorImage {
        public int size;
        public byte[] data;

        @Override
        public String toString() {
            return "CursorImage{size=" + size + "}";
        }
    }

    public int screenId;
    public Point position = new Point();
    public CursorImage cursorImage = new CursorImage();

    @Override
    public String toString() {
        return "AnnotationElement{screenId=" + screenId + ", position=" + position
                + ", cursorImage=" + cursorImage + "}";
    }
}
