/*
 * Wraps Picasso image loading for ImageViews with fixed presets. Each public loader picks
 * placeholder and error drawables and a target size from DisplayConstants, then funnels into
 * loadInto or directly into loadIntoWithScale, which builds the single Picasso request. Only the
 * loadImageResource variants bypass that path and load a drawable resource id directly. A resource
 * id of 0 means no placeholder or no error image, and the centerCrop flag decides whether any
 * resize happens at all.
 */
package com.belrazo.binder.util;

import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.DisplayConstants;
import com.belrazo.binder.image.FileType;
import com.belrazo.jhk.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageLoadHelper {

    private static Logger logger = LoggerFactory.getLogger(ImageLoadHelper.class);

    private ImageLoadHelper() {
    }

    //user avatar with default image
    public static void loadAvatar(final ImageView target, final String uri) {
        loadUserAvatar(target, uri, false);
    }

    public static void loadMeetAttendeeAvatar(final ImageView target, final String uri) {
        // Attendee avatars use one drawable for both placeholder and error, and are resized to the
        // avatar size and fitted with centerInside, because loadInto always passes CENTER_INSIDE.
        loadInto(uri, R.drawable.meet_attendees_avatar
                , R.drawable.meet_attendees_avatar, DisplayConstants.avatarSize[0]
                , DisplayConstants.avatarSize[1], target, false, true);
    }

    /**
     * noFade lets callers skip Picasso's fade-in; loadAvatar passes false.
     */
    public static void loadUserAvatar(final ImageView target, final String uri, boolean noFade) {
        loadInto(uri, R.drawable.user_default_avatar, R.drawable.user_default_avatar,
                 DisplayConstants.avatarSize[0], DisplayConstants.avatarSize[1], target, noFade, true);
    }

    public static void loadUserAvatarAlt(final ImageView target, final String uri) {
        loadUserAvatarAltFlagged(target, uri, false);
    }

    public static void loadUserAvatarAltFlagged(final ImageView target, final String uri, boolean noFade) {
        loadInto(uri, R.drawable.user_default_avatar2, R.drawable.user_default_avatar2,
                 DisplayConstants.avatarSize[0], DisplayConstants.avatarSize[1], target, noFade, true);
    }

    public static void loadImageResource(final ImageView target, final int resId) {
        loadImageResourceFlagged(target, resId, false);
    }

    public static void loadImageResourceFlagged(final ImageView target, final int resId, boolean noFade) {
        // Loads the resource through the application context with no resize and, unlike
        // loadIntoWithScale, no null check on target.
        RequestCreator rb = Picasso.with(BinderApplicationDelegate.getContext()).load(resId);
        if (noFade) {
            rb.noFade();
        }
        rb.into(target);
    }

    public static void loadThumbnail(final ImageView target, final String uri) {
    	// centerCrop is false here, so no resize is applied and the icon size passed along goes
    	// unused.
    	loadFile(target, uri, false, false);
    }

    public static void loadScaled(final ImageView target, final String uri, ScaleType scaleType) {
        // Worked cases: CENTER_CROP resizes to the banner size with centerCrop(); FIT_XY resizes
        // to the icon size with onlyScaleDown(); CENTER_INSIDE uses the icon size with
        // centerInside(); any other type skips resizing and loads the image as-is.
        boolean needScale = scaleType == ScaleType.CENTER_CROP
                || scaleType == ScaleType.FIT_XY
                || scaleType == ScaleType.CENTER_INSIDE;
        boolean crop = ( scaleType == ScaleType.CENTER_CROP );
        loadIntoWithScale(uri, 0, 0, crop ? DisplayConstants.bannerSize[0] : DisplayConstants.iconSize[0],
                crop ? DisplayConstants.bannerSize[1] : DisplayConstants.iconSize[1],
                target, false, needScale, scaleType);
    }

    public static void loadFileWithPlaceholder(final ImageView target, final String uri, final int placeHolderResId) {
    	// Only a placeholder is set, with an error id of 0, and without resize the icon size is
    	// unused.
    	loadInto(uri, 0, placeHolderResId, DisplayConstants.iconSize[0], DisplayConstants.iconSize[1], target, false, false);
    }

    //default size is icon size
    public static void loadFile(final ImageView target, final String uri, final boolean noFade, final boolean centerCrop) {
        loadInto(uri, 0, 0, DisplayConstants.iconSize[0], DisplayConstants.iconSize[1], target, noFade, centerCrop);
    }

    public static void loadTeamCover(final ImageView target, final String uri, final boolean imageViewWidthBigger) {
        loadTeamCoverWithOptions(target, uri, imageViewWidthBigger, false);
    }

    public static void loadTeamCoverWithOptions(final ImageView target, final String uri,
                                                final boolean imageViewWidthBigger, final boolean noFade) {
        // Both drawables follow imageViewWidthBigger: true gives default_team_cover for
        // placeholder and error, false gives home_default_thumb_image for both. The two ternaries
        // are written in opposite order but agree.
        loadInto(uri, imageViewWidthBigger ? R.drawable.default_team_cover : R.drawable.home_default_thumb_image,
                !imageViewWidthBigger ? R.drawable.home_default_thumb_image : R.drawable.default_team_cover,
                DisplayConstants.thumbnailSize[0], DisplayConstants.thumbnailSize[1],
                target, noFade, true);
    }

    public static void loadHomeThumb(final ImageView target, final String uri, final boolean centercrop) {
        loadHomeTeamThumb(target, uri, centercrop, false);
    }

    public static void loadHomeTeamThumb(final ImageView target, final String uri, final boolean centercrop, final boolean noFade) {
        // centercrop only chooses the drawables: home_team_thumb_image when true,
        // home_default_thumb_image when false. Resizing is always on, at thumbnail size with
        // centerInside.
        loadInto(uri, centercrop ? R.drawable.home_team_thumb_image : R.drawable.home_default_thumb_image,
                !centercrop ? R.drawable.home_default_thumb_image : R.drawable.home_team_thumb_image,
                DisplayConstants.thumbnailSize[0], DisplayConstants.thumbnailSize[1], target, noFade, true);
    }

    public static void loadInto(final String uri, final int placeholderResId, final int errorResId,
                                int width, int height, ImageView target, boolean noFade, boolean centerCrop) {
        // Every call through here gets CENTER_INSIDE, so centerCrop=true means resize and fit
        // inside rather than a crop.
        ImageLoadHelper.loadIntoWithScale(uri, placeholderResId, errorResId, width, height, target, noFade, centerCrop,
                ScaleType.CENTER_INSIDE);
    }

    public static void loadIntoWithScale(final String uri, final int placeholderResId, final int errorResId,
                                         int width, int height, ImageView target, boolean noFade,
                                         boolean centerCrop, ScaleType scaleType) {
        // Returns early after logging, so Picasso never receives a null target.
        if (target == null) {
            // no view to load to.
            logger.error("MXImageLoader", "target is null");
            return;
        }
        // Picasso loads the form produced by FileType.FILE.wrap, not the raw uri.
        final String path = FileType.FILE.wrap(uri);

        // load
        Picasso picaso = Picasso.with(BinderApplicationDelegate.getContext());
        RequestCreator rb = picaso.load(path);
        if (placeholderResId != 0) {
            rb.placeholder(placeholderResId);
        }
        if (errorResId != 0) {
            rb.error(errorResId);
        }
        if (noFade) {
            rb.noFade();
        }
        // With centerCrop true, the request is resized to width by height and then fitted
        // according to scaleType.
        if (centerCrop) {
            if (scaleType == ScaleType.CENTER_INSIDE) {
                rb.resize(width, height).centerInside().into(target);
            } else if (scaleType == ScaleType.CENTER_CROP) {
                rb.resize(width, height).centerCrop().into(target);
            } else if (scaleType == ScaleType.FIT_XY) {
                rb.resize(width, height).onlyScaleDown().into(target);
            }
        } else {
            // Without resize, Picasso decodes the image at its own size and ignores width and
            // height.
            rb.into(target);
        }
    }

}
