/*
 * The page annotation model (com.svg.annotation): the items an annotation layer of a page is made
 * of, read from and written back to the SVG that page elements store. The code names this
 * library under com.svg.annotation, com.annotation.model, com.annotation.svg and com.a.a; no
 * registry serves it, so it is written here from its callers. It lives with the app's sources, not
 * under stubs/, because each item keeps the app's PageElement it was read from.
 */
package com.svg.annotation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;
import java.util.Map;

/**
 * A file on the page, an <image> (or <audio>) element: its box, the file it shows or plays
 * (href, a local path or file: URL) and the name of the page resource holding that file.
 * Images are drawn in their box; other files draw nothing of their own.
 */
public class FileAnnotation extends AnnotationItem {
    public FileAnnotation(String tagName, Map<String, String> attributes) {
        super(tagName, attributes);
    }

    @Override
    public ItemType getType() {
        return ItemType.svgImage;
    }

    /** The local path of the file, from href; null when it names none. */
    public String getLocalPath() {
        String href = attributes.get("xlink:href");
        if (href == null) {
            href = attributes.get("href");
        }
        if (href == null || href.startsWith("data:") || href.startsWith("http")) {
            return null;
        }
        return href.startsWith("file://") ? href.substring("file://".length()) : href;
    }

    /** The name of the page resource holding the file, or null. */
    public String getResourceId() {
        String id = attributes.get("resource");
        return id != null ? id : attributes.get("id");
    }

    /** Whether the page element has a resource of that name. */
    public boolean hasResource(String resourceId) {
        return getResourcePath(resourceId) != null;
    }

    /** Where the page element's resource of that name is, or null. */
    public String getResourcePath(String resourceId) {
        if (resourceId == null || resourceId.length() == 0 || pageElement == null) {
            return null;
        }
        return pageElement.loadResource(resourceId);
    }

    /** Whether the file is a sound. */
    public boolean isAudio() {
        if ("audio".equals(tagName)) {
            return true;
        }
        String type = attributes.get("type");
        if (type != null && type.startsWith("audio")) {
            return true;
        }
        String path = getLocalPath();
        if (path == null) {
            path = getResourceId();
        }
        if (path == null) {
            return false;
        }
        String lower = path.toLowerCase(java.util.Locale.US);
        return lower.endsWith(".mp3") || lower.endsWith(".m4a") || lower.endsWith(".aac")
                || lower.endsWith(".amr") || lower.endsWith(".wav") || lower.endsWith(".3gp")
                || lower.endsWith(".ogg");
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (isAudio()) {
            return;
        }
        String path = getLocalPath();
        if (path == null || !new File(path).exists()) {
            path = getResourcePath(getResourceId());
        }
        if (path == null || !new File(path).exists()) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, getLocalBounds(), new Paint(Paint.FILTER_BITMAP_FLAG));
            bitmap.recycle();
        }
    }

    @Override
    protected RectF getLocalBounds() {
        float x = getFloat("x", 0), y = getFloat("y", 0);
        return new RectF(x, y, x + getFloat("width", 0), y + getFloat("height", 0));
    }
}
