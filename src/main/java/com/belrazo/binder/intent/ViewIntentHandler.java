/*
 * Passes the data URI of an ACTION_VIEW intent into the app's share flow. handleViewIntent filters
 * with isViewIntent, drops intents with no URI and file URIs that isPrivateFileUri places inside
 * the app's data directory, then stores the single URI in BinderManager's shared URIs before
 * opening OpenInFragment inside MXStackActivity for a result. The URI must be stored first, since
 * the start call itself carries no URI.
 */
package com.belrazo.binder.intent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderManager;
import com.belrazo.binder.share2.OpenInFragment;
import com.belrazo.binder.util.UiUtils;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewIntentHandler {
    private static Logger log = LoggerFactory.getLogger(ViewIntentHandler.class);

    private ViewIntentHandler() {
    }

    public static void handleViewIntent(Activity activity, int requestCode, Intent intent) {
        if (isViewIntent(intent)) {
            Uri uri = intent.getData();

            if (uri == null) {
                return;
            }

            // A file URI inside the app data directory is dropped with a warning, and an
            // IOException during that check counts as inside.
            if (isPrivateFileUri(activity, uri)) {
                log.warn("Ignoring view intent with a file uri inside the app data directory");
                return;
            }

            BinderManager.getInstance().setSharedUris(Arrays.asList(uri));

            UiUtils.startFragmentForResult(activity, requestCode, MXStackActivity.class,
                    OpenInFragment.class.getName(), null);
        }
    }

    /**
     * Returns false for any non-file scheme (matched ignoring case, so "FILE" also counts) or a
     * null path. An IOException from the data-directory check yields true, so an unresolvable path
     * is treated as private and the intent is ignored.
     */
    private static boolean isPrivateFileUri(Activity activity, Uri uri) {
        if (!"file".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null) {
            return false;
        }
        try {
            return ShareReceiveHelper.isInDataDir(activity, uri.getPath());
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * False for a null intent or a data URI with the belrazo scheme; otherwise true only when the
     * action is ACTION_VIEW. An intent without data passes here and is dropped later by
     * handleViewIntent.
     */
    private static boolean isViewIntent(Intent intent) {
        if (intent == null) {
            return false;
        }

        Uri uri = intent.getData();

        if (uri != null) {
            String scheme = uri.getScheme();

            // The scheme comparison is case-sensitive: only a lowercase "belrazo" scheme is
            // excluded here.
            if (scheme != null && "belrazo".equals(scheme)) {
                return false;
            }
        }

        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction());
    }
}
