/*
 * Renders one page through the share menu on a background thread and saves the bitmap to the
 * album. It then reports the outcome back to the menu's onPageSaved on the UI thread.
 */
package com.belrazo.binder.share2;

import android.os.AsyncTask;

import com.belrazo.binder.board.PageItem;

class SaveImageTask extends AsyncTask<Void, Integer, Boolean> {

    final PageItem page;
    final ShareMenu shareMenu;

    SaveImageTask(ShareMenu shareMenu, PageItem page) {
        this.shareMenu = shareMenu;
        this.page = page;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return saveImage(params);
    }

    protected Boolean saveImage(Void... params) {
        // True only when a bitmap was rendered, and this becomes the success flag that onPageSaved
        // counts.
        return shareMenu.saveRenderedPage(page);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyResult(result);
    }

    protected void notifyResult(Boolean result) {
        shareMenu.onPageSaved(result, page);
    }

}
