/*
 * Shows the soft keyboard for the input dialog's EditText. DialogStackActivity posts it 200 ms
 * after creating dialog 102.
 */
package com.belrazo.binder.activity;

import com.belrazo.binder.util.UiUtils;

class ShowKeyboardRunnable implements Runnable {
    final DialogStackActivity activity;

    ShowKeyboardRunnable(DialogStackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        UiUtils.showSoftKeyboard(this.activity, this.activity.inputText);
    }
}
