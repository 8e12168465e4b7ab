/*
 * Keeps per-owner lists of weak references to views and image views so that an owner's views can
 * be released together. The owner maps are WeakHashMaps created on first use, so an owner that is
 * collected takes its list with it. recycleViews passes each tracked view to
 * AndroidUtils.recycleView and then forgets the owner. The remaining helpers clear an ImageView's
 * drawable or recycle a bitmap.
 */
package com.belrazo.binder.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewRecycler {
    private final static String TAG = ViewRecycler.class.getSimpleName();
    private static Logger LOG = LoggerFactory.getLogger(ViewRecycler.class);

    /**
     * Static-only utility; no instances.
     */
    private ViewRecycler() {
    }

    private static Map<Object, List<WeakReference<ImageView>>> imageRefs;
    private static Map<Object, List<WeakReference<View>>> viewRefs;

    public static void trackView(Object owner, View view) {
        if (view != null) {
            if (viewRefs == null) {
                viewRefs = new WeakHashMap<Object, List<WeakReference<View>>>();
            }

            // One list per owner; tracking the same view twice adds a second reference.
            List<WeakReference<View>> list = viewRefs.get(owner);
            if (list == null) {
                list = new ArrayList<WeakReference<View>>();
                viewRefs.put(owner, list);
            }
            list.add(new WeakReference<View>(view));
        }

    }

    public static void recycleViews(Object owner) {
        if (viewRefs != null) {
            List<WeakReference<View>> list = viewRefs.get(owner);
            if (list != null) {
                for (WeakReference<View> refview : list) {
                    // The reference may already be cleared, in which case get returns null.
                    View view = refview.get();
                    AndroidUtils.recycleView(view);
                }
                // Cleared and removed, so a later recycleViews for this owner does nothing until
                // views are tracked again.
                list.clear();
                viewRefs.remove(owner);
            }
        }
    }

    public static void trackImage(Object owner, ImageView view) {
        if (view != null) {
            if (imageRefs == null) {
                imageRefs = new WeakHashMap<Object, List<WeakReference<ImageView>>>();
            }

            List<WeakReference<ImageView>> list = imageRefs.get(owner);
            if (list == null) {
                list = new ArrayList<WeakReference<ImageView>>();
                imageRefs.put(owner, list);
            }
            list.add(new WeakReference<ImageView>(view));
        }
    }

    /**
     * A null view is ignored.
     */
    public static void clearImage(ImageView view) {
        if (view != null)
            view.setImageDrawable(null);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        // Skips null bitmaps and bitmaps already recycled.
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
    }

}
