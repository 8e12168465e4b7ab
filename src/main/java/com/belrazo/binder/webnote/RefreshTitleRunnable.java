package com.belrazo.binder.webnote;

import com.belrazo.binder.util.AndroidUtils;

/**
 * Despite its name, this only requests the soft keyboard for the editor's web view; nothing
 * touches the title.
 */
class RefreshTitleRunnable implements Runnable {
    final WEditorFragment editorFragment;

    RefreshTitleRunnable(WEditorFragment editorFragment) {
        this.editorFragment = editorFragment;
    }

    // shows the soft keyboard for the editor's web view
    @Override
    public void run() {
        AndroidUtils.showSoftInput(editorFragment.getActivity(), editorFragment.webView);
    }
}
