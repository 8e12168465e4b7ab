package com.belrazo.binder.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Focuses the edit text and shows the soft keyboard for it; posted with a delay by
 * UiUtils.showKeyboardDelayed.
 */
class KeyboardShowTask implements Runnable {
    final EditText editText;

    KeyboardShowTask(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void run() {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
