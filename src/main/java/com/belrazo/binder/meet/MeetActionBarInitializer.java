/*
 * Sets the meet info action bar's title, a Cancel button on the left and a Done button on the
 * right; MeetInfoFragment.createActionBarCallback makes one per call.
 */
package com.belrazo.binder.meet;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class MeetActionBarInitializer implements ActionBarConfigurator {
  final MeetInfoFragment fragment;

  MeetActionBarInitializer(MeetInfoFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void configureActionBar(ActionBarView view) {
    view.setTitle(R.string.Meet_Info);
    view.setLeftText(R.string.Cancel);
    view.setRightRegularText(R.string.Done);
  }
}
