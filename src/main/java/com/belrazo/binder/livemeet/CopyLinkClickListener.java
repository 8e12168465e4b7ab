/*
 * Closes the activity's recPopup on click and, when the stored text is non-empty, hands it to
 * SmsSender with the activity as context; null or empty text only closes the popup.
 */
package com.belrazo.binder.livemeet;

import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.util.SmsSender;

class CopyLinkClickListener implements View.OnClickListener {
    final LiveMeetActivity activity;
    final String copyText;

    CopyLinkClickListener(final LiveMeetActivity activity, String copyText) {
        this.activity = activity;
        this.copyText = copyText;
    }

    @Override
    public void onClick(View v) {
        activity.recPopup.dismiss();

        if (!TextUtils.isEmpty(copyText)) {
            SmsSender.sendSms(activity, copyText);
        }
    }
}
