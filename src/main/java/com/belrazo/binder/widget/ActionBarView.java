package com.belrazo.binder.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import b.a.a.a.l;

import com.belrazo.jhk.R;
import com.belrazo.binder.fragment.ActionBarConfigurator;

/**
 * Action bar with switchable left and right buttons, a title and a logo.
 * 
 */
public class ActionBarView extends LinearLayout {
    private Button leftTextButton, rightTextButton;
    private ImageButton leftImageButton, rightImageButton;
    /**
     * Each switcher shows a text button as child 0 and an image button as child 1;
     * setDisplayedChild picks which one is visible.
     */
    private ViewSwitcher leftSwitcher, rightSwitcher;
    private View rootView;
    private TextView titleView;
    private ImageView logoView;
    private View headerView;

    /**
     * True only after a setLeftBackText call. Every other left-side setter and hideLeft reset it
     * to false.
     */
    private boolean leftBackMode;

    public ActionBarView(Context context) {
        super(context);
        initViews(context);
    }

    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.action_bar_default_v2, this);
        leftTextButton = (Button)rootView.findViewById(R.id.btn_left_text);
        leftImageButton = (ImageButton)rootView.findViewById(R.id.btn_left_image);
        rightTextButton = (Button)rootView.findViewById(R.id.btn_right_text);
        rightImageButton = (ImageButton)rootView.findViewById(R.id.btn_right_image);

        titleView = (TextView)rootView.findViewById(R.id.tv_title);
        // A single line with an end ellipsis, so long titles are cut with "…" instead of wrapping.
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setHorizontallyScrolling(true);
        titleView.setLines(1);

        leftSwitcher = (ViewSwitcher) rootView.findViewById(R.id.vs_left);
        rightSwitcher = (ViewSwitcher) rootView.findViewById(R.id.vs_right);

        logoView = (ImageView) rootView.findViewById(R.id.iv_logo);

        headerView = rootView.findViewById(R.id.action_bar_header);
    }

    public void setHeaderbarBackgroundColor(int color) {
        headerView.setBackgroundColor(color);
    }

    public void setRightButtonTextColor(int color) {
        if (rightTextButton != null)
            rightTextButton.setTextColor(color);
    }

    /**
     * One listener serves the bar and all four buttons. Callers tell them apart by view id or by
     * the tag stored with the text.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        leftTextButton.setOnClickListener(l);
        leftImageButton.setOnClickListener(l);
        rightTextButton.setOnClickListener(l);
        rightImageButton.setOnClickListener(l);
    }

    /**
     * Title and logo exclude each other: showing one sets the other to GONE.
     */
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(VISIBLE);
        logoView.setVisibility(GONE);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
        titleView.setVisibility(VISIBLE);
        logoView.setVisibility(GONE);
    }

    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }

    public void setTitleImage(int image) {
        logoView.setImageResource(image);
        logoView.setVisibility(VISIBLE);
        titleView.setVisibility(GONE);
    }

    public void setLeftImage(int image) {
        this.leftBackMode = false;
        leftImageButton.setImageResource(image);
        leftSwitcher.setVisibility(VISIBLE);
        leftSwitcher.setDisplayedChild(1);
    }

    public void setLeftText(int textId) {
        setLeftTextWithTag(textId, null);
    }

    public void setLeftTextWithTag(int textId, Object tag) {
        this.leftBackMode = false;
        // Clears any back drawable left by setLeftBackText, since both modes share the same
        // button.
        leftTextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        leftTextButton.setText(textId);
        leftTextButton.setTag(tag);
        leftSwitcher.setVisibility(VISIBLE);
        leftSwitcher.setDisplayedChild(0);
    }

    public void setRightImage(int image) {
        rightImageButton.setImageResource(image);
        rightSwitcher.setVisibility(VISIBLE);
        rightSwitcher.setDisplayedChild(1);

    }

    public void setRightRegularText(int textId) {
        setRightRegularTextWithTag(textId, null);
    }

    public void setRightRegularTextWithTag(int textId, Object tag) {
        // The regular and bold variants differ only in font asset and style; both then go through
        // applyRightText.
        Typeface tf = l.a(getContext().getAssets(), "fonts/ProximaNova-Reg.otf");
        rightTextButton.setTypeface(tf, Typeface.NORMAL);
        applyRightText(textId, tag);
    }

    public void setRightBoldText(int textId) {
        setRightBoldTextWithTag(textId, null);
    }

    public void setRightBoldTextWithTag(int textId, Object tag) {
        Typeface tf = l.a(getContext().getAssets(), "fonts/ProximaNova-Bold.otf");
        rightTextButton.setTypeface(tf, Typeface.BOLD);
        applyRightText(textId, tag);
    }

    private void applyRightText(int textId, Object tag) {
        rightTextButton.setText(textId);
        rightTextButton.setTag(tag);
        rightSwitcher.setVisibility(VISIBLE);
        rightSwitcher.setDisplayedChild(0);
    }

    public void hideLeft() {
        this.leftBackMode = false;
        // INVISIBLE rather than GONE, so the switcher keeps its layout space.
        leftSwitcher.setVisibility(INVISIBLE);
    }

    public void hideRight() {
        rightSwitcher.setVisibility(INVISIBLE);
    }

    /**
     * configure action bar
     * 
     * @param configurator
     *            ActionBarConfigurator.
     */
    public void setActionBarConfiguration(ActionBarConfigurator configurator) {
        if (configurator != null) {
            configurator.configureActionBar(this);
        }
    }

    /**
     * A height of zero leaves the bar unchanged. Otherwise the current layout params are changed
     * in place, so the view must already have them.
     */
    public void setHeight(int height) {
        if (height != 0) {
            ViewGroup.LayoutParams params = this.getLayoutParams();
            params.height = height;
        }
    }

    public void setLeftBackText(int textId) {
        setLeftBackTextWithTag(null, textId);
    }

    /**
     * The argument order is tag first, then text, the reverse of setLeftTextWithTag.
     */
    public void setLeftBackTextWithTag(Object tag, int textId) {
        this.leftBackMode = true;
        // In back mode the back drawable is drawn to the left of the text.
        leftTextButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.blue_navi_back, 0, 0, 0);
        leftTextButton.setText(textId);
        leftTextButton.setTag(tag);
        leftSwitcher.setVisibility(VISIBLE);
        leftSwitcher.setDisplayedChild(0);
    }
}
