/*
 * Click handler that switches the owning conversation to chat mode when the checkbox is checked
 * and to none mode when it is unchecked.
 */
package com.belrazo.binder.conversation;

import android.view.View;
import android.widget.CheckBox;

class CheckBoxClickListener implements View.OnClickListener {

    final ConversationFragment owner;
    final CheckBox checkBox;

    CheckBoxClickListener(ConversationFragment owner, CheckBox checkBox) {
        this.owner = owner;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View v) {
        // The checkbox has already toggled by the time the click listener runs, so this reads the
        // new state.
        if (checkBox.isChecked()) {
            owner.switchToChatMode();
        } else {
            owner.switchToNoneMode();
        }
    }
}
