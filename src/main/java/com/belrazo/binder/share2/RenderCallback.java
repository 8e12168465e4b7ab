/*
 * Releases the rendered page it was built with once the page signals release; the share menu
 * reference is only stored.
 */
package com.belrazo.binder.share2;

import com.belrazo.binder.board.BasePage;
import com.belrazo.binder.board.PageCallback;

class RenderCallback extends PageCallback {

    final BasePage renderer;
    final ShareMenu shareMenu;

    RenderCallback(ShareMenu shareMenu, BasePage renderer) {
        this.shareMenu = shareMenu;
        this.renderer = renderer;
    }

    @Override
    public void onRelease() {
        renderer.release();
    }
}
