/*
 * Click listener for the update page's OK button that hands the hosting activity to
 * UiUtils.finishStackActivity.
 */
package com.belrazo.binder.landingpage;

import android.view.View;

import com.belrazo.binder.util.UiUtils;

class UpdateClickListener implements View.OnClickListener {
    final UpdateFragment fragment;

    UpdateClickListener(UpdateFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        UiUtils.finishStackActivity(fragment.getActivity());
    }
}
