package com.belrazo.binder.widget.uitableview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.widget.uitableview.model.AccessoryType;
import com.belrazo.binder.widget.uitableview.model.IndexPath;

/**
 * The cell of a table view: an image at its start, a title and subtitle, then at its end a second
 * subtitle, an editable subtitle (shown instead of the subtitle when set), an image, a check box
 * and the accessory. Parts left unset stay hidden.
 */
public class TableCellView extends TextTableCell implements View.OnClickListener {

    private ImageView leftImageView;
    private TextView subtitle2View;
    private EditText editableSubtitleView;
    private ImageView rightImageView;
    private CheckBox checkBox;
    private ImageView accessoryView;
    private AccessoryType accessory;

    public TableCellView(Context context, IndexPath indexPath) {
        super(context, indexPath);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void initViews() {
        super.initViews();
        Context context = getContext();
        setGravity(Gravity.CENTER_VERTICAL);
        View content = getChildAt(0);

        leftImageView = new ImageView(context);
        leftImageView.setVisibility(GONE);
        LinearLayout.LayoutParams leftLp = new LinearLayout.LayoutParams(dp(32), dp(32));
        leftLp.rightMargin = dp(10);
        leftLp.gravity = Gravity.CENTER_VERTICAL;
        addView(leftImageView, 0, leftLp);

        if (content != null) {
            content.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }

        subtitle2View = new TextView(context);
        subtitle2View.setTextColor(0xFF888888);
        subtitle2View.setVisibility(GONE);
        addView(subtitle2View, centered(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        editableSubtitleView = new EditText(context);
        editableSubtitleView.setSingleLine(true);
        editableSubtitleView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        editableSubtitleView.setBackground(null);
        editableSubtitleView.setVisibility(GONE);
        addView(editableSubtitleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        rightImageView = new ImageView(context);
        rightImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        rightImageView.setVisibility(GONE);
        addView(rightImageView, centered(dp(40), dp(40)));

        checkBox = new CheckBox(context);
        // the box takes its own taps; a tap elsewhere on the cell is the list's, as with no box
        checkBox.setFocusable(false);
        checkBox.setVisibility(GONE);
        addView(checkBox, centered(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        accessoryView = new ImageView(context);
        accessoryView.setImageDrawable(new ChevronDrawable(dp(8), dp(14)));
        accessoryView.setPadding(dp(8), 0, 0, 0);
        accessoryView.setOnClickListener(this);
        accessoryView.setVisibility(GONE);
        addView(accessoryView, centered(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        accessory = AccessoryType.NONE;
    }

    private LinearLayout.LayoutParams centered(int width, int height) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.leftMargin = dp(6);
        return lp;
    }

    /** The image at the cell's start; 0 hides it. */
    public void setImage(int resId) {
        if (resId != 0) {
            leftImageView.setImageResource(resId);
            leftImageView.setVisibility(VISIBLE);
        } else {
            leftImageView.setImageDrawable(null);
            leftImageView.setVisibility(GONE);
        }
    }

    /** The subtitle, read only; hides the editable subtitle. */
    @Override
    public void setSubtitle(String subtitle) {
        editableSubtitleView.setVisibility(GONE);
        super.setSubtitle(subtitle);
    }

    /** The subtitle as an editable field, in place of the read-only one. */
    public void setEditableSubtitle(String subtitle) {
        super.setSubtitle((String) null);
        editableSubtitleView.setText(subtitle);
        editableSubtitleView.setVisibility(VISIBLE);
    }

    public EditText getEditableSubtitleView() {
        return editableSubtitleView;
    }

    /** The second subtitle, at the cell's end; none hides it. */
    public void setSubtitle2(String text) {
        subtitle2View.setText(text);
        subtitle2View.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    /** The image at the cell's end; 0 hides it. */
    public void setRightImage(int resId) {
        if (resId != 0) {
            rightImageView.setImageResource(resId);
            rightImageView.setVisibility(VISIBLE);
        } else {
            rightImageView.setImageDrawable(null);
            rightImageView.setVisibility(GONE);
        }
    }

    public ImageView getRightImageView() {
        return rightImageView;
    }

    /** The check box, shown by setChecked. */
    public CheckBox getCheckBox() {
        return checkBox;
    }

    /** Shows the check box, checked or not. */
    public void setChecked(boolean checked) {
        checkBox.setVisibility(VISIBLE);
        checkBox.setChecked(checked);
    }

    public AccessoryType getAccessory() {
        return accessory;
    }

    public void setAccessory(AccessoryType accessory) {
        this.accessory = accessory != null ? accessory : AccessoryType.NONE;
        accessoryView.setVisibility(this.accessory == AccessoryType.DISCLOSURE ? VISIBLE : GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editableSubtitleView.setEnabled(enabled);
        checkBox.setEnabled(enabled);
        accessoryView.setEnabled(enabled);
        accessoryView.setAlpha(enabled ? 1f : 0.4f);
    }

    @Override
    public void onClick(View v) {
        if (v == accessoryView) {
            if (accessoryListener != null && isEnabled()) {
                accessoryListener.onAccessoryClick(this, indexPath);
            } else {
                // without an accessory listener, the accessory counts as a tap on the cell
                performClick();
            }
        } else {
            super.onClick(v);
        }
    }

    /** A grey arrow pointing to the end of the cell. */
    private static class ChevronDrawable extends Drawable {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int width;
        private final int height;

        ChevronDrawable(int width, int height) {
            this.width = width;
            this.height = height;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(Math.max(2f, width / 4f));
            paint.setColor(0xFFB0B0B0);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float inset = paint.getStrokeWidth();
            canvas.drawLine(b.left + inset, b.top + inset, b.right - inset, b.exactCenterY(), paint);
            canvas.drawLine(b.right - inset, b.exactCenterY(), b.left + inset, b.bottom - inset, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
