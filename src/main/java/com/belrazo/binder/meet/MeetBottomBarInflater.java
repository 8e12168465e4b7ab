/*
 * Inflates the meet info bottom bar, with its start button, the first time it is needed, and shows
 * it only while BinderUtils.isBoardOngoing holds for the shared static meet.
 */
package com.belrazo.binder.meet;

import android.view.View;
import android.view.ViewStub;

import com.belrazo.binder.fragment.ViewStubInflater;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.jhk.R;

class MeetBottomBarInflater implements ViewStubInflater {
  final MeetInfoFragment fragment;

  MeetBottomBarInflater(MeetInfoFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void inflate(ViewStub stub) {
    if (stub != null) {
      boolean show = BinderUtils.isBoardOngoing(MeetInfoFragment.meet);
      // A ViewStub can be inflated only once, so the view is kept on the fragment and later calls
      // reuse it.
      if (fragment.bottomBarView == null && show) {
        stub.setLayoutResource(R.layout.meet_info_bottom_bar);
        fragment.bottomBarView = stub.inflate();
        View start = fragment.bottomBarView.findViewById(R.id.btn_start_meet);
        if (start != null) {
          // Taps on the start button reach MeetInfoFragment.onClick, which calls startLiveMeet.
          start.setOnClickListener(fragment);
        }
      }
      // Visibility is set again on every call, so the bar hides once the board is no longer
      // ongoing.
      if (fragment.bottomBarView != null) {
        fragment.bottomBarView.setVisibility(show ? View.VISIBLE : View.GONE);
      }
    }
  }
}
