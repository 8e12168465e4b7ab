/*
 * Image button with a checked state that drawables can style through the is_checked attribute. The
 * personality attribute (default 1) picks how a click changes the state, setChecked refreshes the
 * drawable state and notifies one listener, and the state survives view save and restore through
 * SavedState.
 */
package com.belrazo.binder.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

import com.belrazo.jhk.R;

public class CheckableImageButton extends ImageButton implements Checkable {

    private boolean checked;

    /**
     * Guards against reentry: a listener that calls setChecked while being notified changes the
     * state but gets no second callback.
     */
    private boolean notifying;

    private OnCheckedChangeListener checkedChangeListener;

    /**
     * performClick maps 0 to set checked and 1 to toggle; setNonToggleable sets 2, which matches
     * neither, so clicks leave the state alone.
     */
    private int personality;

    private static final int[] CHECKED_STATE_SET = { R.attr.is_checked };

    public CheckableImageButton(Context context) {
        this(context, null);
    }

    public CheckableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read once here; is_checked goes through setChecked, so a true value
        // refreshes drawables and would notify a listener, though none can be set yet.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckableImageButton);
        this.personality = a.getInt(R.styleable.CheckableImageButton_personality, 1);
        this.setChecked(a.getBoolean(R.styleable.CheckableImageButton_is_checked, false));
        a.recycle();
    }

    @Override
    public void toggle() {
        this.setChecked(!checked);
    }

    /**
     * The state changes before super.performClick, so the click listener already sees the new
     * value.
     */
    @Override
    public boolean performClick() {
        if (this.personality == 0) {
            this.setChecked(true);
        } else if (this.personality == 1) {
            this.toggle();
        }
        return super.performClick();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    public void setNonToggleable() {
        this.personality = 2;
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the same value does nothing: no redraw and no callback.
        if (this.checked != checked) {
            this.checked = checked;
            this.refreshDrawableState();

            if (!notifying) {
                notifying = true;
                if (this.checkedChangeListener != null) {
                    this.checkedChangeListener.onCheckedChanged(this, this.checked);
                }
                notifying = false;
            }
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for the checked state that mergeDrawableStates adds.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (this.isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        this.invalidate();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.checked = this.isChecked();
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state was produced by onSaveInstanceState above.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        this.setChecked(savedState.checked);
        requestLayout();
    }

    static class SavedState extends BaseSavedState {
        boolean checked;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // The flag is written with writeValue as a boxed Boolean and read back with readValue
            // in the same order, after the superclass fields.
            checked = (Boolean) in.readValue(null);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeValue(checked);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

        };

    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CheckableImageButton checkableButton, boolean checked);
    }
}
