/*
 * Row view for a to-do action. It inflates its layout into itself, finds a spacer and a text view,
 * and offers setters for the text and for one-line or full display.
 */
package com.belrazo.binder.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.jhk.R;

public class   TodoActionContent extends LinearLayout {
    private View spacer;
    private TextView textView;
    public TodoActionContent(Context context) {
        super(context);
        initView(context);
    }

    public TodoActionContent(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TodoActionContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }


    private void initView(Context context) {
        // Passing this as root attaches the inflated layout directly, so the returned view is this
        // layout itself.
        View view = View.inflate(context, R.layout.layout_todo_action_content, this);
        bindViews(view);
    }


    public void setSpacerVisible(boolean visible) {
        // The spacer may be missing from the layout, so it is checked. The text view is used
        // without such a check.
        if (spacer != null) {
            spacer.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    private void bindViews(View view) {
        spacer = view.findViewById(R.id.spacer);
        textView = (TextView)view.findViewById(R.id.tv_todo_content);
    }

    /**
     * Expanded shows the whole text; collapsed keeps it to one line cut with an ellipsis.
     */
    public void setExpanded(boolean expanded) {
        textView.setMaxLines(expanded ? Integer.MAX_VALUE : 1);
        textView.setEllipsize(expanded ? null : android.text.TextUtils.TruncateAt.END);
    }

    public void setComment(String comment) {
        // Wraps the comment in double quotes: abc shows as "abc", and null shows as "null".
        textView.setText("\"" + comment + "\"");
    }

    public void setAction(String comment) {
        textView.setText(comment);
    }

    /**
     * Takes a string resource id rather than literal text.
     */
    public void setAction(int stringId) {
        textView.setText(stringId);
    }
}
