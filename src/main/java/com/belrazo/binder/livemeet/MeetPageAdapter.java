/*
 * Supplies one MeetPageFragment per page of the session given to the constructor, building on the
 * base PagesViewPagerAdapter. A position with no page gets a bare empty Fragment, so the pager
 * still has an item, and an error is logged.
 */
package com.belrazo.binder.livemeet;

import android.support.v4.app.Fragment;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.BinderTypes.PageType;
import com.belrazo.binder.pageview.PagesViewPagerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meet page list viewer
 */
public class MeetPageAdapter extends PagesViewPagerAdapter {
    private static Logger logger = LoggerFactory.getLogger(MeetPageAdapter.class);

    private PageItem desktopSharePage;

    public MeetPageAdapter(android.support.v4.app.FragmentManager fm, BinderSession pageSource) {
        super(fm, pageSource);
    }

    @Override
    public Fragment getItem(int position) {
        PageItem page = super.getPage(position);

        Fragment frag = null;
        if (page == null) {
            logger.error("MXMeetPageViewAdapter", "getItem() - page is null");
            frag = new Fragment();
        } else {
            if (page.getPageType() == PageType.PAGE_TYPE_DESKTOPSHARE) {
                // Overwritten each time a desktop-share page is built, so it holds the last such
                // page the pager asked for.
                desktopSharePage = page;
            }
            frag = MeetPageFragment.newInstance(page.getPageUid(), pageSource);
        }
        return frag;
    }

	@Override
	public int getItemPosition(Object object) {
        return super.getItemPosition(object);
	}

}
