/*
 * Answers the two callbacks of an MXAlertDialog confirm prompt on the web note screen. onConfirm
 * calls the activity's finishBack, unlocks screen orientation and finishes the editor fragment
 * with a null result intent, while onAction only unlocks orientation, so the lock is lifted on
 * either callback.
 */
package com.belrazo.binder.webnote;

import android.app.Activity;
import android.content.Intent;

import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.MXAlertDialog;

class WebNoteDiscardListener implements MXAlertDialog.ConfirmCallback {
    final MXWebNoteActivity webNoteActivity;
    final Activity activity;
    final WEditorFragment editorFragment;

    WebNoteDiscardListener(MXWebNoteActivity webNoteActivity, Activity activity, WEditorFragment editorFragment) {
        this.webNoteActivity = webNoteActivity;
        this.activity = activity;
        this.editorFragment = editorFragment;
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.util.MXAlertDialog.ConfirmCallback#onConfirm()
     */
    @Override
    public void onConfirm() {
        webNoteActivity.finishBack();
        AndroidUtils.lockOrientation(false, activity);
        editorFragment.finishWithResult((Intent) null);
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.util.MXAlertDialog.ConfirmCallback#onAction()
     */
    @Override
    public void onAction() {
        AndroidUtils.lockOrientation(false, activity);
    }
}
