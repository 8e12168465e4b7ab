package com.belrazo.binder.meet;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class ScheduleActionBarConfig implements ActionBarConfigurator {

    final ScheduleMeetFragment fragment;

    ScheduleActionBarConfig(ScheduleMeetFragment f) {
        this.fragment = f;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.setTitle(R.string.Meet);
        actionBar.setLeftText(R.string.Cancel);
        actionBar.setRightButtonTextColor(BinderApplicationDelegate.getColorResource(R.color.belrazo_orange));
        actionBar.setRightRegularText(R.string.Schedule);
    }

}
