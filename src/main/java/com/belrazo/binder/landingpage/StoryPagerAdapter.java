/*
 * Pager adapter for the intro story: positions 1 to 4 inflate the four story layouts, while the
 * outer positions get bare views. Each page's view is also its key object, and destroyed pages are
 * recycled and removed from the container.
 */
package com.belrazo.binder.landingpage;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.jhk.R;

public class StoryPagerAdapter extends PagerAdapter {

	private Context context;
	/**
	 * Indexed by position minus one, so it needs at least four entries to cover positions 1 to 4.
	 */
	private int[] layoutIds = { R.layout.layout_story_page0,
			R.layout.layout_story_page1, R.layout.layout_story_page2,
			R.layout.layout_story_page3 };

	public StoryPagerAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		//pages 0 and 5 are empty placeholders around the four story pages
		return 6;
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view;
		switch (position) {
		case 0:
		case 5:
			//return an empty view for the pages 0 and 5
			view = new View(context);
			ViewPager.LayoutParams params = new ViewPager.LayoutParams();
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			view.setLayoutParams(params);
			break;
		default:
			// For example position 3 inflates layoutIds[2], layout_story_page2; inflated pages are
			// tracked by ViewRecycler.
			int layoutId = layoutIds[position-1];
			view = LayoutInflater.from(context).inflate(layoutId, null);
			ViewRecycler.trackView(this, view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		// Runs for placeholder and story views alike, recycling the view before detaching it.
		AndroidUtils.recycleView(view);
		container.removeView(view);
	}
}
