/*
 * Click handler for the activity's recPopup that closes the popup, then copies the stored text to
 * the clipboard and confirms with a long toast.
 */
package com.belrazo.binder.livemeet;

import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.util.ClipboardUtil;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

class CopyClickListener implements View.OnClickListener {
    final LiveMeetActivity activity;
    final String copyText;

    CopyClickListener(final LiveMeetActivity activity, String copyText) {
        this.activity = activity;
        this.copyText = copyText;
    }

    @Override
    public void onClick(View v) {
        // recPopup must be non-null when the click arrives, or this line throws before anything is
        // copied.
        activity.recPopup.dismiss();

        // Null or empty text copies nothing and shows no toast, but recPopup.dismiss() has already run.
        if (!TextUtils.isEmpty(copyText)) {
            ClipboardUtil.copyText(BinderApplicationDelegate.getContext(), copyText);
            UiUtils.showLongToast(BinderApplicationDelegate.getContext(),
                    R.string.Copied_Successfully);
        }
    }
}
