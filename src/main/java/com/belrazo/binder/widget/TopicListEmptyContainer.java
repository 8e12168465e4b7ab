/*
 * A container shown for an empty topic list, whose mask image is loaded only while the container
 * is visible. The mask view is looked up once after inflation, and each visibility change either
 * sets the mask drawable or clears it to null.
 */
package com.belrazo.binder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belrazo.jhk.R;

public class TopicListEmptyContainer extends RelativeLayout {
	private ImageView emptyMask;

	public TopicListEmptyContainer(Context context) {
		super(context);
	}

	public TopicListEmptyContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TopicListEmptyContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Must run before any setVisibility call, because setVisibility uses emptyMask without a
		// null check.
		emptyMask = (ImageView) super.findViewById(R.id.iv_empty_mask);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			emptyMask.setImageResource(R.drawable.topiclist_empty_mask);
		} else {
			// Clearing the image while hidden drops this view's reference to the mask drawable; it
			// is set again on the next VISIBLE.
			emptyMask.setImageDrawable(null);
		}
	}
	
}
