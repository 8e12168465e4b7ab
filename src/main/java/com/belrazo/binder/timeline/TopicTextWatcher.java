package com.belrazo.binder.timeline;

import android.text.Editable;
import android.text.TextWatcher;

import com.belrazo.jhk.R;

/**
 * Next is offered only while a topic is typed.
 */
class TopicTextWatcher implements TextWatcher {
    final CreateTeamFragment fragment;

    TopicTextWatcher(CreateTeamFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (fragment.actionBarView == null) {
            return;
        }
        if (s.toString().trim().length() > 0) {
            fragment.actionBarView.setRightBoldText(R.string.Next);
        } else {
            fragment.actionBarView.hideRight();
        }
    }
}
