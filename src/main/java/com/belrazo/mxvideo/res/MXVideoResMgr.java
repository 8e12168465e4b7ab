/*
 * Lazily decodes PNG images stored as classpath resources beside this class into static Bitmaps
 * that the whole process shares. Each getter returns its cached field if it is set; otherwise it
 * opens the stream, decodes it, closes the stream and stores the result for later calls. No
 * locking is used, so concurrent first calls may each decode the image. The cache fields start as
 * null.
 */
package com.belrazo.mxvideo.res;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 *
 * Resource manager that lazily loads and caches Bitmap resources
 */
public class MXVideoResMgr {
	static Bitmap gImgExpand;
	static Bitmap gBmpCollapse;

	static Bitmap gDefaultAvatar;
	
	static Bitmap gBmpMinimize;
	static Bitmap gBmpRestoreOn;
	static Bitmap gBmpPresenter;
	
	static {
		gImgExpand = null;
		gBmpCollapse = null;
		
		gBmpMinimize = null;
		gBmpRestoreOn = null;
		gBmpPresenter=null;
	}
	
	public static Bitmap getDefaultAvatar() {
		// A null field means the image has not been loaded yet, or that the last decode returned
		// null, so a failed load is tried again on the next call.
		if (gDefaultAvatar != null) {
			return gDefaultAvatar;
		}
		InputStream is = MXVideoResMgr.class.getResourceAsStream("video_default_avatar.png");
		gDefaultAvatar = BitmapFactory.decodeStream(is);
		// If the resource is missing, decodeStream gets a null stream and returns null, and
		// closeQuietly ignores the null, so the caller receives null instead of an exception.
		IOUtils.closeQuietly(is);
		return gDefaultAvatar;		
	}

	public static Bitmap getExpandIcon() {
		if (gImgExpand != null) {
			return gImgExpand;
		}
		InputStream is = MXVideoResMgr.class.getResourceAsStream("video_thumbs_expand.png");
		gImgExpand = BitmapFactory.decodeStream(is);
		IOUtils.closeQuietly(is);
		return gImgExpand;
	}

	public static Bitmap getCollapseIcon() {
		if (gBmpCollapse != null) {
			return gBmpCollapse;
		}
		InputStream is = MXVideoResMgr.class.getResourceAsStream("video_thumbs_collapse.png");
		gBmpCollapse = BitmapFactory.decodeStream(is);
		IOUtils.closeQuietly(is);
		
		return gBmpCollapse;
	}
	
	public static int getCollapseIconHeight() {
		// Calling the getter rather than reading the field makes sure the bitmap is loaded before
		// its height is read. If decoding yields null, the fixed height of 88 is returned.
		if (getCollapseIcon() != null) {
			return gBmpCollapse.getHeight();
		}
		return 11 * 8;
	}

	public static Bitmap getMinimizeIcon() {
		if (gBmpMinimize != null) {
			return gBmpMinimize;
		}
		InputStream is = MXVideoResMgr.class.getResourceAsStream("video_thumbs_minimize.png");
		gBmpMinimize = BitmapFactory.decodeStream(is);
		IOUtils.closeQuietly(is);
		return gBmpMinimize;
	}

	public static Bitmap getRestoreIcon() {
		if (gBmpRestoreOn != null) {
			return gBmpRestoreOn;
		}
		InputStream is = MXVideoResMgr.class.getResourceAsStream("video_thumbs_restore.png");
		gBmpRestoreOn = BitmapFactory.decodeStream(is);
		IOUtils.closeQuietly(is);
		return gBmpRestoreOn;
	}
	
	public static Bitmap getPresenterIndicator() {
		if (gBmpPresenter != null) {
			return gBmpPresenter;
		}
		InputStream is = MXVideoResMgr.class.getResourceAsStream("liveshare_presenter_indicator.png");
		gBmpPresenter = BitmapFactory.decodeStream(is);
		IOUtils.closeQuietly(is);
		return gBmpPresenter;		
	}

	public static void releaseAllBitmap() {
	}
}
