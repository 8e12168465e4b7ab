/*
 * Lays out a row with an optional square role-indicator image and a single-line white name label.
 * setName fills the label and shows or removes the image, and the fixed row height is exposed so a
 * parent can place the row.
 */
package com.belrazo.mxvideo.main;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.mxvideo.res.MXVideoResMgr;

/**
 * It is a name view under MainVideoFrame, once different with normal showing name. It should with Role Indicator
 * Image
 * 
 */
public class MXRosterNameView extends LinearLayout {

    ImageView mIvRoleIndicator;
    TextView mTvName;

    /**
     * Side of the indicator square in pixels. getNameHeight reports the same value, and the active
     * view uses it to align the row with the bottom edge of the video.
     */
    private static final int HEIGHT_OF_NAME = 50;
    
    public MXRosterNameView(Context context) {
        super(context);
        initChilds();
        
    }

    private void initChilds() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        
        mIvRoleIndicator = new ImageView(getContext());
        mIvRoleIndicator.setImageBitmap(MXVideoResMgr.getPresenterIndicator());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(HEIGHT_OF_NAME, HEIGHT_OF_NAME);
        mIvRoleIndicator.setLayoutParams(params);
        mIvRoleIndicator.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mIvRoleIndicator);
        
        // Zero width with weight 1 gives the label all the space left after the indicator, so a
        // long name is cut with an ellipsis instead of widening the row.
        params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        params.weight=1;
        mTvName = new TextView(getContext());
        addView(mTvName);
        mTvName.setLayoutParams(params);
        mTvName.setTextColor(Color.WHITE);
        mTvName.setSingleLine();
        mTvName.setEllipsize(TextUtils.TruncateAt.END);
    }
    
    public void setName(String name, boolean bIsShowIndicator) {
        mTvName.setText(name);
        if (bIsShowIndicator) {
            mIvRoleIndicator.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the name shifts left into the freed space.
            mIvRoleIndicator.setVisibility(View.GONE);
        }
    }
    
    public static int getNameHeight() {
        return HEIGHT_OF_NAME;
    }
    
}
