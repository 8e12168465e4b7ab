/*
 * Dialog-styled, rotatable activity that hosts the web note editor fragment and intercepts the
 * back key. It locks orientation, makes the editor flush its HTML synchronously, and asks for
 * confirmation when the content changed; otherwise it unlocks orientation and finishes.
 */
package com.belrazo.binder.webnote;

import android.util.Log;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.WebContentManager;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.jhk.R;

/**
 * Hosts the WEditorFragment.
 */
public class MXWebNoteActivity extends MXStackActivity {

    private boolean pendingExit = false;

    @Override
    protected boolean isDialogLayout() {
        return true;
    }

    @Override
    protected boolean isRotationAllowed() {
        return true;
    }

    @Override
    public void onBackPressed() {
        AndroidUtils.lockOrientation(true, this);

        WEditorFragment content = (WEditorFragment) getTaggedFragment(WEditorFragment.class.getSimpleName());
        if (content != null) {
            content.saveAndWait();
            // The editor's saveHtml sets ready only when the page text differs from the stored
            // content, so here it means unsaved edits.
            if (WebContentManager.getInstance().ready) {
                Log.d("MXWebNoteActivity", "The editor is dirty.");
                MXAlertDialog.showConfirmDialog(this, null, getString(R.string.discard_changes_confirm),
                                                R.string.YES,
                                                new WebNoteDiscardListener(this, this, content));
                return;
            }
        }

        AndroidUtils.lockOrientation(false, this);
        finishBack();
    }

    /**
     * Public entry to the default back handling, skipping the save check above.
     */
    public void finishBack() {
        super.onBackPressed();
    }
}
