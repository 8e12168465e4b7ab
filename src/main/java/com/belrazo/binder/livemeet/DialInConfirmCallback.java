/*
 * Runs when the user confirms a dial-in number. It builds a tel: URI from the selected number, the
 * meet URL and the current attendee's participant id, separated by comma pauses and each ending in
 * an encoded #, then starts a call from the application context; onAction does nothing.
 */
package com.belrazo.binder.livemeet;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.util.MXAlertDialog;

class DialInConfirmCallback implements MXAlertDialog.ConfirmCallback {
    final DialInFragment fragment;
    final LiveMeetPresenter user;

    DialInConfirmCallback(DialInFragment fragment, LiveMeetPresenter user) {
        this.fragment = fragment;
        this.user = user;
    }

    @Override
    public void onConfirm() {
        // The # is percent-encoded as %23 so that Uri.parse does not read it as the start of a URI
        // fragment.
        String noDashStr = Uri.encode("#");
        StringBuilder builder = new StringBuilder();
        // Commas are dial pauses. For example, number 5551234, meet id 123456789 and participant id
        // 42 give "5551234,,,123456789%23,,42%23".
        builder.append(fragment.selectedNumber.getNumber()).append(",,,").append(user.getMeetUrl()).append(noDashStr).append(",,")
                .append(MeetManager.getCurrentAttendee().getRoster().getParticipantId()).append(noDashStr);

        String callNumber = builder.toString();
        Log.d("DialInFragment", "Call " + callNumber);

        Uri uri = Uri.parse("tel:" + callNumber);
        Intent intent = new Intent(Intent.ACTION_CALL, uri);
        // NEW_TASK is needed because the call is started from the application context rather than
        // from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BinderApplicationDelegate.getContext().startActivity(intent);
    }

    @Override
    public void onAction() {

    }
}
