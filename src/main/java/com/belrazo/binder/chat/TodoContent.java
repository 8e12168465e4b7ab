/*
 * Row view for a to-do item. It inflates its layout as a child and keeps the spacer, text and
 * due-date views. Callers can switch between one-line and full text, set the right margin, and
 * mark the item completed with a checkbox icon and strike-through.
 */
package com.belrazo.binder.chat;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

public class TodoContent extends LinearLayout {
    private Space spacer;
    private TextView todoText;
    private View dueDateView;
    /**
     * Kept for the dp conversion and colour lookups in the margin methods.
     */
    private Context context;
    public TodoContent(Context context) {
        super(context);
        initView(context);
    }

    public TodoContent(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TodoContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {

        this.context = context;

        // The layout is inflated without a root and then added. Its root therefore loses its own
        // layout_ attributes and sits inside this LinearLayout as an extra level.
        View view = View.inflate(context, R.layout.layout_todo_content, null);
        super.addView(view);
        bindViews(view);
    }


    private void bindViews(View view) {
        // Spacer and due date are null-checked before use; the text view is not.
        spacer = (Space) view.findViewById(R.id.spacer);
        todoText = (TextView) view.findViewById(R.id.tv_todo_content);
        dueDateView = view.findViewById(R.id.tv_due_date);
    }

    /**
     * Shows or hides the due date under the text; a layout without one is left as it is.
     */
    public void setDueDateVisible(boolean visible) {
        if (dueDateView != null) {
            dueDateView.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * The whole text of the to-do, on as many lines as it needs.
     */
    public void showFullContent() {
        todoText.setMaxLines(Integer.MAX_VALUE);
        todoText.setEllipsize(null);
    }

    /**
     * The to-do on one line, cut with an ellipsis.
     */
    public void showBriefContent() {
        todoText.setMaxLines(1);
        todoText.setEllipsize(android.text.TextUtils.TruncateAt.END);
    }

    public void setSpacerVisible(boolean visible) {
        if (spacer != null) {
            spacer.setVisibility(visible ? VISIBLE : GONE);
        }
    }


    public void applyWithMargin() {
        // The cast assumes the text view's parent gives it LinearLayout params; otherwise it
        // throws. This sets a 5 dp right margin and black text. applyNoMargin differs only in
        // using a zero margin.
        LayoutParams params = (LayoutParams)todoText.getLayoutParams();
        params.rightMargin = UiUtils.dpToPx(context, 5.0F);
        todoText.setLayoutParams(params);
        todoText.setTextColor(context.getResources().getColor(R.color.color_black));
    }

    public void applyNoMargin() {
        LayoutParams params = (LayoutParams)todoText.getLayoutParams();
        params.rightMargin = 0;
        todoText.setLayoutParams(params);
        todoText.setTextColor(context.getResources().getColor(R.color.color_black));
    }

    public void setCompleted(boolean completed){
        // Completed swaps in the finished checkbox drawable on the left and sets the
        // strike-through flag. Not completed clears that flag. Other paint flags are left as they
        // were.
        todoText.setCompoundDrawablesWithIntrinsicBounds(completed? R.drawable.todo_checkbox_finished: R.drawable.todo_checkbox, 0, 0, 0);
        todoText.getPaint().setFlags(completed ? todoText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG : todoText.getPaint().getFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
    }

    public void setTodoContent(String content){
        todoText.setText(content);
    }
}
