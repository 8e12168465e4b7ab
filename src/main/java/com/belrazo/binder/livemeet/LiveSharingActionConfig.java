package com.belrazo.binder.livemeet;

import com.belrazo.binder.board.PageItem;

/**
 * The action bar of a live sharing page viewer: it follows the page shown, the edit mode and the
 * action panel hiding.
 */
public interface LiveSharingActionConfig {
    void onPageUpdated(PageItem page);

    void setEditMode(boolean editing);

    void onPanelHidden();
}
