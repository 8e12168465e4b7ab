/*
 * Makes a RelativeLayout row Checkable by forwarding setChecked, isChecked and toggle to a child
 * CheckBox, so list widgets that set checked state on Checkable rows drive that box.
 */
package com.belrazo.binder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.belrazo.jhk.R;

public class CheckableBinderListItem extends RelativeLayout implements Checkable {

    private CheckBox checkBox;

    public CheckableBinderListItem(Context context) {
        super(context);
    }

    public CheckableBinderListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableBinderListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The CheckBox is looked up by R.id.checkbox once inflation finishes; before then, or if the
     * layout lacks that id, the Checkable methods hit a null field.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        checkBox = (CheckBox) super.findViewById(R.id.checkbox);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checkBox.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return this.checkBox.isChecked();
    }

    @Override
    public void toggle() {
        this.checkBox.toggle();
    }
}
