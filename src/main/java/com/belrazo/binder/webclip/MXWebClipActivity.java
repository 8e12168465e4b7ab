/*
 * A stack activity that shows the web clip screen in a dialog layout and allows rotation.
 */
package com.belrazo.binder.webclip;

import com.belrazo.binder.activity.MXStackActivity;

public class MXWebClipActivity extends MXStackActivity {

    @Override
    protected boolean isDialogLayout() {
        return true;
    }

    @Override
    protected boolean isRotationAllowed() {
        return true;
    }
}
