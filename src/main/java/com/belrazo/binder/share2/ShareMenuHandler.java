/*
 * Applies ShareMenu's progress, ready and failure messages to its progress dialog on the looper
 * thread the handler was created on. A progress message sets the dialog to ShareMenu's current
 * percentage. A ready message completes and dismisses the dialog, then starts copying the target
 * path to the path carried in the message. A failure message dismisses the dialog and shows a
 * download-failed toast. All three do nothing while the dialog is null.
 */
package com.belrazo.binder.share2;

import android.os.Handler;
import android.os.Message;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

class ShareMenuHandler extends Handler {

    final ShareMenu shareMenu;

    ShareMenuHandler(ShareMenu shareMenu) {
        this.shareMenu = shareMenu;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PROGRESS_UPDATE:
                if (shareMenu.progressDialog != null) {
                    shareMenu.progressDialog.setProgress(shareMenu.progress);
                }
                break;
            case MSG_PROGRESS_READY:
                if (shareMenu.progressDialog != null) {
                    shareMenu.progressDialog.setProgress(100);
                    shareMenu.progressDialog.dismiss();

                    // msg.obj is the string passed to notifyFileReady, used here as the copy
                    // destination, and the copy starts only when a dialog exists.
                    shareMenu.copyFile(shareMenu.targetPath, (String) msg.obj);
                }
                break;
            case MSG_PROGRESS_FAILED:
                if (shareMenu.progressDialog != null) {
                    shareMenu.progressDialog.dismiss();

                    String msgStr = BinderApplicationDelegate.getFormattedString(R.string.Download_failed_please_try_again, (shareMenu.currentFile == null ? "" : shareMenu.currentFile.getName()));
                    UiUtils.showToast(BinderApplicationDelegate.getContext(), msgStr);

                }
                break;
            default:
                break;
        }
    }

    /**
     * MSG_PROGRESS_* are handler message codes and ID_SHARE_* are share option codes; the two sets
     * are compared in different places, so the shared value 2 does not clash.
     */
    static final int MSG_PROGRESS_UPDATE = 0;
    static final int MSG_PROGRESS_READY = 1;
    static final int MSG_PROGRESS_FAILED = 2;
    static final int ID_SHARE_ANNOTATED = 2;
    static final int ID_SHARE_RAW = 3;

}
