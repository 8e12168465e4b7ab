/*
 * Reports each focus change of the text box by posting a Token with a fixed code on the shared
 * bus, with hasFocus as a Boolean in its spare slot.
 */
package com.belrazo.binder.overlay;

import android.view.View;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.Token;

class FocusChangeListener implements View.OnFocusChangeListener {

    final TextInputView textInput;

    FocusChangeListener(TextInputView textInput) {
        this.textInput = textInput;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Broadcasts the text box focus state
        Token token = new Token(217);
        token.setSpare(Boolean.valueOf(hasFocus));
        BusHolder.getInstance().post(token);
    }
}
