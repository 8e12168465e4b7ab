/*
 * Fills an action bar for the web note editor with a title, a bold Done button on the right and no
 * left button.
 */
package com.belrazo.binder.webnote;

import android.text.TextUtils;

import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class EditorActionBarConfigurator implements com.belrazo.binder.fragment.ActionBarConfigurator {
    final WEditorFragment editorFragment;

    EditorActionBarConfigurator(WEditorFragment editorFragment) {
        this.editorFragment = editorFragment;
    }

    @Override
    public void configureActionBar(ActionBarView actionBarView) {
        String title = this.editorFragment.getTitleArg();
        // TextUtils.isEmpty treats null and "" alike, so either one falls back to the Note string
        // resource.
        if (TextUtils.isEmpty(title)) {
            title = this.editorFragment.getString(R.string.Note);
        }

        actionBarView.setRightBoldText(R.string.Done);
        actionBarView.hideLeft();
        actionBarView.setTitle(title);
    }
}
