/*
 * Receives time picks on the end row and takes no action, so the start row keeps its value.
 */
package com.belrazo.binder.meet;

import com.belrazo.binder.widget.uitableview.view.DateTimeRowView;

class EndTimeListener implements DateTimeRowView.OnTimeSetListener {

    final ScheduleMeetFragment fragment;

    EndTimeListener(ScheduleMeetFragment f) {
        this.fragment = f;
    }

    @Override
    public void onTimeSet(int hourOfDay, int minute) {

    }

}
