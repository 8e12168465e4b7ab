package com.belrazo.binder.intent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderManager;
import com.belrazo.binder.share2.OpenInFragment;
import com.belrazo.binder.util.UiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for data that another app shares to this app.
 */
public class ShareReceiveHelper {
    private static Logger logger = LoggerFactory.getLogger(ShareReceiveHelper.class);

    private ShareReceiveHelper() {
    }

    /**
     * Handle the share intent.
     *
     * @param act         the caller
     * @param requestcode the requestcode
     * @param shareIntent the share intent
     */
    public static void handleShareIntent(Activity act, int requestcode, Intent shareIntent) {
        logger.debug("MXShareReceiveHelper: Share intent: {}", shareIntent);
        if (!isShareIntent(shareIntent)) {
            return;
        }

        String action = shareIntent.getAction();
        String type = shareIntent.getType();

        Bundle data = null;
        boolean hasShare = false;
        // Plain text and HTML become a temp file. Image, video, audio, any application type and
        // vCard pass the EXTRA_STREAM uri. Any other type queues nothing.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                hasShare = saveTextAndShare(act, shareIntent, ".txt");
            } else if ("text/html".equals(type)) {
                hasShare = saveTextAndShare(act, shareIntent, ".html");
            } else if (type.startsWith("image/") ||
                    type.startsWith("video/") ||
                    type.startsWith("audio/") ||
                    type.startsWith("application/") ||
                    "text/x-vcard".equals(type)) {
                hasShare = shareStream(act, shareIntent);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // Here any type starting with "text" is accepted, even without a slash, and every
            // entry still goes through the uri filter.
            if (type.startsWith("text") ||
                    type.startsWith("image/") ||
                    type.startsWith("video/") ||
                    type.startsWith("audio/") ||
                    type.startsWith("application/")) {
                hasShare = shareMultipleStreams(act, shareIntent);
            }
        }

        // The fragment opens only when something was queued.
        if (hasShare) {
            UiUtils.startFragmentForResult(act, requestcode,
                    MXStackActivity.class, OpenInFragment.class.
                            getName(), data);
        }
    }

    /**
     * Save the shared text to a new file and queue it for sharing.
     *
     * @param ctx     the caller
     * @param intent  the share intent
     * @param postfix the postfix for new file.
     *
     * @return true if something was queued for sharing, otherwise false.
     */
    private static boolean saveTextAndShare(Context ctx, Intent intent, String postfix) {

        // Empty or missing text falls back to EXTRA_STREAM, so a text share that carries only a
        // file still gets through.
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (TextUtils.isEmpty(text)) {
            return shareStream(ctx, intent);
        }
        List<Uri> uris = new ArrayList<Uri>(1);
        try {
            // Creates a uniquely named "share" file with the given suffix in the cache dir. On
            // IOException the list stays empty and false is returned.
            File target = File.createTempFile("share", postfix, ctx.getCacheDir());
            org.apache.commons.io.FileUtils.write(target, (CharSequence) text);
            uris.add(Uri.fromFile(target));
        } catch (IOException e) {
            logger.error("MXShareReceiveHelper", "Error when save text file.", e);
        }
        if (!uris.isEmpty()) {
            BinderManager.getInstance().addPendingShares(uris);
            return true;
        }
        return false;
    }

    /**
     * Begin share the stream.
     *
     * @param ctx    the caller
     * @param intent the share intent
     *
     * @return true if has one stream, otherwise false
     */
    private static boolean shareStream(Context ctx, Intent intent) {
        Uri contentUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // A null uri, or one that fails isShareableUri, queues nothing.
        if (contentUri != null && isShareableUri(ctx, contentUri)) {
            List<Uri> uris = new ArrayList<Uri>(1);
            uris.add(contentUri);
            BinderManager.getInstance().addPendingShares(uris);
            return true;
        }
        return false;
    }

    /**
     * Begin share multiple stream.
     *
     * @param ctx    the caller
     * @param intent the share intent
     *
     * @return true if has a stream list, otherwise false
     */
    private static boolean shareMultipleStreams(Context ctx, Intent intent) {
        ArrayList<Uri> pathList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Returns true only if at least one entry passes the filter. Null
        // entries are skipped.
        if (pathList != null) {
            ArrayList<Uri> accepted = new ArrayList<Uri>(pathList.size());
            for (Uri uri : pathList) {
                if (uri != null && isShareableUri(ctx, uri)) {
                    accepted.add(uri);
                }
            }
            if (!accepted.isEmpty()) {
                BinderManager.getInstance().addPendingShares(accepted);
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the path is this app's data dir or inside it.
     */
    static boolean isInDataDir(Context ctx, String path) throws IOException {
        String target = new File(path).getCanonicalPath();
        String dataDir = new File(ctx.getApplicationInfo().dataDir).getCanonicalPath();
        // Adding the separator keeps a sibling such as /data/data/com.xy from matching
        // dataDir /data/data/com.x. The data dir itself is rejected too.
        return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
    }

    /**
     * Check that the <tt>uri</tt> does not point into this app's private data.
     *
     * @param ctx the caller
     * @param uri the shared uri
     *
     * @return true if the uri may be queued for sharing, otherwise false
     */
    private static boolean isShareableUri(Context ctx, Uri uri) {
        // Rejects file uris inside this app's data dir and content uris served by this app's own
        // provider.
        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            String path = uri.getPath();
            if (path == null) {
                return false;
            }
            try {
                // Canonical paths resolve symlinks and ".." segments, so
                // /sdcard/../data/data/pkg/x is judged by where it really points.
                return !isInDataDir(ctx, path);
            } catch (IOException e) {
                logger.error("MXShareReceiveHelper", "Error when resolve shared file.", e);
                return false;
            }
        }
        if ("content".equalsIgnoreCase(scheme)) {
            String authority = uri.getAuthority();
            if (authority != null) {
                // An authority that resolves to a provider in this package is rejected. An unknown
                // authority passes.
                ProviderInfo info = ctx.getPackageManager().resolveContentProvider(authority, 0);
                if (info != null && ctx.getPackageName().equals(info.packageName)) {
                    return false;
                }
            }
        }
        // Any other scheme, and a content uri without an authority, is accepted.
        return true;
    }

    /**
     * Check if the <tt>shareIntent</tt> is a share intent
     *
     * @param shareIntent the share intent
     *
     * @return true if is share intent, otherwise false
     */
    private static boolean isShareIntent(Intent shareIntent) {
        return shareIntent != null &&
                (Intent.ACTION_SEND.equals(shareIntent.getAction()) ||
                        Intent.ACTION_SEND_MULTIPLE.equals(shareIntent.getAction()));
    }
}
