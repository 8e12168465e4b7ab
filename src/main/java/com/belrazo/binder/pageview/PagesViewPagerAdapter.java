/*
 * A pager adapter that turns a list of PageItems into PageFragment pages, each given the shared
 * BinderSession. setPages copies the list and notifies the pager, and getItem builds a fragment
 * for a position. getItemPosition decides which existing fragments survive a reload.
 * setPrimaryItem tracks the shown fragment, calling releasePrimary on the old one before
 * becomePrimary on the new one.
 */
package com.belrazo.binder.pageview;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.overlay.PageFragment;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PagesViewPagerAdapter extends FragmentStatePagerAdapter {
    private static Logger log = LoggerFactory.getLogger(PagesViewPagerAdapter.class);

    protected BinderSession pageSource;

    private List<PageItem> pages = new ArrayList<PageItem>();
    private Fragment currentFragment;

    public PagesViewPagerAdapter(FragmentManager fm, BinderSession pageSource) {
        super(fm);

        this.pageSource = pageSource;
    }

    /**
     * Copies into the adapter's own list, so later changes to the caller's list are not seen. A
     * null list is logged and leaves the old pages, with no notification.
     */
    public void setPages(List<PageItem> pages) {
        if (pages == null) {
            log.error("PagesViewPagerAdapter", "reload(), no pages");
            return;
        }

        if (!this.pages.isEmpty()) {
            this.pages.clear();
        }

        this.pages.addAll(pages);
        super.notifyDataSetChanged();
    }

    /**
     * Positions out of range, negatives included, give null instead of throwing.
     */
    public PageItem getPage(int position) {
        if (pages != null && pages.size() > position && position >= 0) {
            return pages.get(position);
        }

        return null;
    }

    /**
     * Builds a fresh fragment each time the pager asks; the state adapter handles saving and
     * restoring it.
     */
    @Override
    public Fragment getItem(int position) {
        PageItem pi = getPage(position);
        Fragment fragment;

        // A plain Fragment stands in when the position has no page.
        if (pi == null) {
            log.error("PagesViewPagerAdapter", "getItem() - page is null");
            fragment = new Fragment();
        } else {
            String id;
            boolean isNewPage = false;
            // A group page is identified by its group name and flagged as new; any other page is
            // identified by its page uid.
            if (pi instanceof PageGroupItem) {
                PageGroupItem pgi = (PageGroupItem) pi;
                id = pgi.getPageGroupName();
                isNewPage = true;
            } else {
                id = pi.getPageUid();
            }

            PageFragment page = PageFragment.newInstance(id, position, isNewPage);
            fragment = page;
            ((PageFragment) fragment).setBoardManager(pageSource);
        }

        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // -2: position none, -1: position unchanged
        int pos = -2;

        if (pages != null) {
            PageFragment fragment = (PageFragment) object;
            PageItem pi = fragment.getBoardPage();
            if (pi != null) {
                int index = pages.indexOf(pi);
                int curPos = fragment.getPageIndex();
                // A fragment is kept only if its page is still in the list at the index it was
                // built for. For example, a page moved from index 2 to 3 gives -2, so the pager
                // rebuilds it with the new index.
                if (index != -1 && curPos == index) {
                    pos = -1;
                }
            }
        }

        return pos;
    }

    @Override
    public int getCount() {
        if (pages == null) {
            return 0;
        }

        return pages.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        log.debug("PagesViewPagerAdapter", "setPrimaryItem position=" + position + " object=" + object);

        // becomePrimary and releasePrimary run only when the primary fragment changes, not on
        // repeated calls for the same one.
        if (object != null) {
            Fragment fragment = (Fragment) object;
            if (fragment != currentFragment) {
                if (currentFragment != null) {
                    ((PageFragment) currentFragment).releasePrimary();
                }

                if (fragment != null) {
                    ((PageFragment) fragment).becomePrimary();
                }

                currentFragment = fragment;
            }
        }
    }

    /**
     * Gives the fragment last made primary, or null before the first.
     */
    public Fragment getPrimaryFragment() {
        return currentFragment;
    }
}
