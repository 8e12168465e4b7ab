/*
 * Renders each selected page to a PNG in a cache file on a background thread and collects a file
 * URI for each. It then hands the list to the share menu, which launches the share intent on the
 * UI thread. Pages are handled in order. A page that cannot be rendered or given a file ends the
 * whole batch with a null list, while a write error only drops that one page.
 */
package com.belrazo.binder.share2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.belrazo.binder.board.PageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class ShareFilesTask extends AsyncTask<Void, Void, List<Uri>> {

    final List pages;
    final Activity activity;
    final ShareMenu shareMenu;

    ShareFilesTask(ShareMenu shareMenu, List pages, Activity activity) {
        this.shareMenu = shareMenu;
        this.pages = pages;
        this.activity = activity;
    }

    protected List<Uri> doInBackground(Void... params) {
        return renderPages(params);
    }

    protected List<Uri> renderPages(Void... params) {
        // Sized to the page count, the most URIs the loop can add.
        List<Uri> uris = new ArrayList<>(pages.size());
        for (PageItem pageItem : (List<PageItem>) pages) {
            Bitmap bitmap = shareMenu.renderPage(pageItem);
            if (bitmap != null) {
                FileOutputStream out = null;
                try {
                    Context context = activity;
                    File file = shareMenu.createShareFileWithSuffix(context, pageItem, ".png");
                    if (file != null) {
                        out = new FileOutputStream(file);
                        // Quality 100 is the maximum, and PNG is lossless, so the value does not
                        // change the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        Uri uri = Uri.fromFile(file);
                        uris.add(uri);
                    } else {
                        // Returning null skips the remaining pages, and onPostExecute then passes
                        // null on to launchShareIntent.
                        return null;
                    }
                } catch (IOException e) {
                    // skip this page and go on with the next one
                    ShareMenu.log.error("ShareMenu", "Error when save bitmap.", e);
                } finally {
                    // The finally block runs before either early return as well, so the stream of
                    // the current page is closed on every path.
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException t) {
                    }
                }
            } else {
                return null;
            }
        }

        // It may hold fewer entries than pages when some writes failed.
        return uris;
    }

    @Override
    protected void onPostExecute(List<Uri> uris) {
        onUrisReady(uris);
    }

    protected void onUrisReady(List<Uri> uris) {
        shareMenu.launchShareIntent(uris, activity);
    }

}
