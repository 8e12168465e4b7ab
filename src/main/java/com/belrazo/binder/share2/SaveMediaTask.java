/*
 * Saves the media of a note or video page to the device on a background thread. It then reports
 * success or failure to the share menu's onPageSaved on the UI thread, where it counts toward the
 * pending and failed totals.
 */
package com.belrazo.binder.share2;

import android.os.AsyncTask;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.MediaUtil;

class SaveMediaTask extends AsyncTask<Void, Integer, Boolean> {

    final PageItem page;
    final ShareMenu shareMenu;

    SaveMediaTask(ShareMenu shareMenu, PageItem page) {
        this.shareMenu = shareMenu;
        this.page = page;
    }

    protected Boolean doInBackground(Void... params) {
        return saveMedia(params);
    }

    protected Boolean saveMedia(Void... params) {

        // A null page counts as a failure, yet onPageSaved still runs, so the pending count still
        // drops.
        if (page == null)
            return false;

        boolean result = false;
        String src = page.loadVector();
        if (src != null) {
            MediaUtil.saveVideo(BinderApplicationDelegate.getContext(), src);
            // True is returned once saveVideo has been called for a non-null source.
            return true;
        }
        return result;

    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyResult(result);
    }

    protected void notifyResult(Boolean result) {
        shareMenu.onPageSaved(result, page);
    }

}
