/*
 * Polls for connectivity on behalf of SchemeHandler. Each handle method posts a message whose what
 * names the action and whose obj is an Object[] holding the Context and then the Intent. When the
 * user is online, the message runs the matching SchemeHandler ...Directly method; otherwise it
 * reposts itself after SchemeHandler.WAIT_NETWORKING_MILLS. All four actions share the static
 * SchemeHandler.retryCount, which gives up after three reposts and shows a failure toast.
 */
package com.belrazo.binder.intent;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

final class RetryHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        // Each case follows the same steps and differs only in the action it runs and, for meets,
        // in the toast text; codes not listed are ignored.
        switch (msg.what) {
            case SchemeHandler.JOIN_MEET_EVENT_ID:
                if (BinderApplicationDelegate.isUserOnline()) {
                    // Resetting the shared counter and removing queued messages of the same kind
                    // lets only this message act, so duplicate queued links for one action do not
                    // run again later.
                    SchemeHandler.retryCount = 0;
                    SchemeHandler.retryHandler.removeMessages(SchemeHandler.JOIN_MEET_EVENT_ID);
                    // The posting code fixes the array order: index 0 is the Context and index 1
                    // is the Intent; a missing or shorter array skips the action.
                    Object[] objArray = (Object[]) msg.obj;
                    if (objArray != null && objArray.length > 1) {
                        Context context = (Context) objArray[0];
                        Intent intent = (Intent) objArray[1];
                        SchemeHandler.joinMeetDirectly(context, intent);
                    }
                } else {
                    // Worked case: the first post waits 10 s. Offline checks at 10, 20 and 30 s
                    // raise the count to 1, 2 and 3 and repost. The check at 40 s makes it 4 and
                    // shows the toast instead.
                    SchemeHandler.retryCount++;
                    if (SchemeHandler.retryCount <= 3) {
                        // A copy is posted because the Looper recycles the current message after
                        // handleMessage returns, so reposting msg itself would not be valid.
                        SchemeHandler.retryHandler.sendMessageDelayed(Message.obtain(msg), SchemeHandler.WAIT_NETWORKING_MILLS);
                    } else {
                        UiUtils.showToast(BinderApplicationDelegate.getContext(), R.string.Join_Failed);
                    }
                }
                break;
            case SchemeHandler.JOIN_BINDER_EVENT_ID:
                if (BinderApplicationDelegate.isUserOnline()) {
                    SchemeHandler.retryCount = 0;
                    SchemeHandler.retryHandler.removeMessages(SchemeHandler.JOIN_BINDER_EVENT_ID);
                    Object[] objArray = (Object[]) msg.obj;
                    if (objArray != null && objArray.length > 1) {
                        Context context = (Context) objArray[0];
                        Intent intent = (Intent) objArray[1];
                        SchemeHandler.joinBinderDirectly(context, intent);
                    }
                } else {
                    SchemeHandler.retryCount++;
                    if (SchemeHandler.retryCount <= 3) {
                        SchemeHandler.retryHandler.sendMessageDelayed(Message.obtain(msg), SchemeHandler.WAIT_NETWORKING_MILLS);
                    } else {
                        UiUtils.showToast(BinderApplicationDelegate.getContext(), R.string.Failed);
                    }
                }
                break;
            case SchemeHandler.SCHEDULE_MEET_EVENT_ID:
                if (BinderApplicationDelegate.isUserOnline()) {
                    SchemeHandler.retryCount = 0;
                    SchemeHandler.retryHandler.removeMessages(SchemeHandler.SCHEDULE_MEET_EVENT_ID);
                    Object[] objArray = (Object[]) msg.obj;
                    if (objArray != null && objArray.length > 1) {
                        Context context = (Context) objArray[0];
                        Intent intent = (Intent) objArray[1];
                        SchemeHandler.meetScheduleDirectly(context, intent);
                    }
                } else {
                    SchemeHandler.retryCount++;
                    if (SchemeHandler.retryCount <= 3) {
                        SchemeHandler.retryHandler.sendMessageDelayed(Message.obtain(msg), SchemeHandler.WAIT_NETWORKING_MILLS);
                    } else {
                        UiUtils.showToast(BinderApplicationDelegate.getContext(), R.string.Failed);
                    }
                }
                break;
            case SchemeHandler.VIEW_BINDER_EVENT_ID:
                if (BinderApplicationDelegate.isUserOnline()) {
                    SchemeHandler.retryCount = 0;
                    SchemeHandler.retryHandler.removeMessages(SchemeHandler.VIEW_BINDER_EVENT_ID);
                    Object[] objArray = (Object[]) msg.obj;
                    if (objArray != null && objArray.length > 1) {
                        Context context = (Context) objArray[0];
                        Intent intent = (Intent) objArray[1];
                        SchemeHandler.viewBinderDirectly(context, intent);
                    }
                } else {
                    SchemeHandler.retryCount++;
                    if (SchemeHandler.retryCount <= 3) {
                        SchemeHandler.retryHandler.sendMessageDelayed(Message.obtain(msg), SchemeHandler.WAIT_NETWORKING_MILLS);
                    } else {
                        UiUtils.showToast(BinderApplicationDelegate.getContext(), R.string.Failed);
                    }
                }
                break;
        }
    }
}
