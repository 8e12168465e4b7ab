/*
 * Click handler that only dismisses the AddViewFragment it was built with, whatever view was
 * clicked.
 */
package com.belrazo.binder.fragment;

import android.view.View;

class AddButtonClickListener implements View.OnClickListener{
    final AddViewFragment fragment;

    AddButtonClickListener(AddViewFragment addViewFragment) {
        fragment = addViewFragment;
    }

    @Override
    public void onClick(View v) {
        fragment.dismiss();
    }
}
