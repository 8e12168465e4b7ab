/*
 * Confirm callback for the rotate dialog: OK rotates the fragment's page by 90 degrees, and the
 * other action does nothing.
 */
package com.belrazo.binder.overlay;

import com.belrazo.binder.util.MXAlertDialog;

class RotateConfirmListener implements MXAlertDialog.ConfirmCallback {
    final PageFragment pageFragment;

    RotateConfirmListener(PageFragment pageFragment) {
        this.pageFragment = pageFragment;
    }

    @Override
    public void onConfirm() {
        pageFragment.rotatePage();
    }

    @Override
    public void onAction() {

    }
}
