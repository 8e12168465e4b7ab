package com.belrazo.binder.widget.uitableview.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.belrazo.binder.widget.uitableview.model.IndexPath;

/**
 * A cell with a title and an on/off switch at its end.
 */
public class SwitchTableCell extends TextTableCell {

    private Switch stateSwitch;

    public SwitchTableCell(Context context, IndexPath indexPath) {
        super(context, indexPath);
    }

    @Override
    protected void initViews() {
        super.initViews();
        stateSwitch = new Switch(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        addView(stateSwitch, lp);
        setGravity(Gravity.CENTER_VERTICAL);
        View content = getChildAt(0);
        if (content != null && content != stateSwitch) {
            content.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        setSubtitle(null);
    }

    public boolean isStateOn() {
        return stateSwitch.isChecked();
    }

    public void setStateOn(boolean on) {
        stateSwitch.setChecked(on);
    }

    public void setOnStateChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        stateSwitch.setOnCheckedChangeListener(listener);
    }

    public Switch getSwitch() {
        return stateSwitch;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        stateSwitch.setEnabled(enabled);
    }
}
