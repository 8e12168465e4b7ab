/*
 * Copies each page's vector file into a new share file on a background thread, then hands the list
 * of file Uris to the share menu. doInBackground goes through the pages in order. For each page it
 * asks the page for its vector path and asks ShareMenu for a destination file. onPostExecute
 * passes the list, or null when the task gave up, to onFilesCopied, which launches the share
 * intent.
 */
package com.belrazo.binder.share2;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import com.belrazo.binder.board.PageItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class CopyFilesTask extends AsyncTask<Void, Void, List<Uri>> {
    final ShareMenu shareMenu;
    final List<PageItem> files;
    final Activity activity;

    CopyFilesTask(ShareMenu shareMenu, List<PageItem> pages, Activity activity) {
        this.shareMenu = shareMenu;
        this.files = pages;
        this.activity = activity;
    }

    @Override
    protected List<Uri> doInBackground(Void... params) {
        // The list is sized to the page count but holds only pages whose copy succeeded.
        List<Uri> list = new ArrayList<Uri>(files.size());
        for (Iterator<PageItem> i = files.iterator(); i.hasNext(); ) {
            PageItem page = i.next();
            String svgPath = page.loadVector();
            // A page with no vector path ends the whole task with null, and files already copied
            // are not returned.
            if (svgPath == null) {
                return null;
            }
            try {
                File newFile = shareMenu.createShareFile(activity, page);
                // No destination file also ends the task with null rather than skipping the page.
                if (newFile == null) {
                    return null;
                }
                org.apache.commons.io.FileUtils.copyFile(new File(svgPath), newFile);
                list.add(Uri.fromFile(newFile));
            } catch (IOException e) {
                // a failed copy is logged and the remaining pages are still processed
                ShareMenu.log.error("ShareMenu", "Error when copy file for " + page, e);
            }
        }
        return list;
    }

    @Override
    protected void onPostExecute(List<Uri> result) {
        onFilesCopied(result);
    }

    /**
     * Runs on the UI thread because onPostExecute calls it; a subclass can override it to handle
     * the Uris another way.
     */
    protected void onFilesCopied(List<Uri> result) {
        shareMenu.launchShareIntent(result, activity);
    }
}
