/*
 * Reformats the meet number field on each edit and makes deleting a separator space remove a
 * neighbouring digit too. beforeTextChanged records a one-character delete of a space with no
 * selection. afterTextChanged then deletes the neighbouring character and calls
 * BinderUtils.formatPhoneNumber. The updating flag stops the edits made inside afterTextChanged
 * from re-entering both callbacks.
 */
package com.belrazo.binder.livemeet;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.belrazo.binder.util.BinderUtils;

class MeetNumberWatcher implements TextWatcher {
    public boolean spaceDeletePending;
    public int spacePosition;
    public boolean deleteAtCursor;
    private boolean updating;
    final MeetJoinFragment owner;

    MeetNumberWatcher(MeetJoinFragment owner) {
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        if (!updating) {
            int selectionStart = Selection.getSelectionStart(text);
            int selectionEnd = Selection.getSelectionEnd(text);
            // Matches a single-character delete of a space with an empty selection. For example,
            // in "123 456" with the cursor just after the space, start is 3 and the selection is
            // 4, so deleteAtCursor is true; a forward delete from index 3 gives false.
            if ((text.length() > 1) && (count == 1) && (after == 0) && (text.charAt(start) == ' ') && (selectionStart == selectionEnd)) {
                spaceDeletePending = true;
                spacePosition = start;
                deleteAtCursor = selectionStart == start + 1;
            } else {
                spaceDeletePending = false;
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editText) {
        if (!updating) {
            updating = true;

            // spacePosition must be above zero because a cursor delete removes index spacePosition
            // - 1. Example: after the space leaves "123456", delete(2, 3) drops the 3 and gives
            // "12456"; a forward delete uses delete(3, 4) and gives "12356". The length checks
            // skip the extra delete when the text is shorter than that.
            if (spaceDeletePending && (spacePosition > 0)) {
                if (deleteAtCursor) {
                    if (spacePosition - 1 < editText.length()) {
                        editText.delete(spacePosition - 1, spacePosition);
                    }
                } else {
                    if (spacePosition < editText.length()) {
                        editText.delete(spacePosition, spacePosition + 1);
                    }
                }
            }

            // Runs after every outside edit, whether or not a space delete was pending.
            BinderUtils.formatPhoneNumber(editText);

            updating = false;
        }
    }

}
