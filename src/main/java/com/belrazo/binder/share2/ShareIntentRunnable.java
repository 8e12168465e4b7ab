/*
 * Ends a share after files have been copied. It closes the ShareMenu's progress dialog, then
 * either shows a retry toast or opens a chooser for the copied files. The MIME type comes from the
 * first page's type. The intent action depends on how many pages the ShareMenu holds.
 */
package com.belrazo.binder.share2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;

class ShareIntentRunnable implements Runnable {
    final ShareMenu shareMenu;
    final List<Uri> files;
    final Activity activity;

    ShareIntentRunnable(ShareMenu shareMenu, List<Uri> files , Activity activity) {
        this.shareMenu = shareMenu;
        this.files = files;
        this.activity = activity;
    }

    @Override
    public void run() {
        // The dialog field is cleared after dismissing, so a later run finds null and does not
        // dismiss it twice.
        if(shareMenu.progressDialog!= null && shareMenu.progressDialog.isShowing()) {
            shareMenu.progressDialog.dismiss();
            shareMenu.progressDialog = null;
        }
        // A null or empty list, which is what CopyFilesTask returns when it gives up, only shows
        // the "try again" toast.
        if(files == null || files.size() == 0) {
            UiUtils.showToast((Context) activity, activity.getString(R.string.Resource_are_not_ready_for_sharing_Please_try_again));
        } else {
            Intent intent = new Intent();
            String mime = shareMenu.getMimeType(shareMenu.pages.get(0).getPageType());
            // Counts pages, not files. For example, with two pages but one copied file,
            // ACTION_SEND_MULTIPLE is still used with a one-element stream list.
            if (shareMenu.pages.size() > 1) {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                // The cast holds for the ArrayList that CopyFilesTask builds.
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) files);
            } else {
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, (Parcelable) files.get(0));
            }
            intent.setType(mime);
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.Open_in)));
        }
    }
}
