/*
 * Pager adapter that splits AppType entries into pages of eight. Each page is shown as a
 * four-column GridView backed by its own AppGridAdapter. setApps adds APP_MORE, sorts, slices the
 * list and pads the last page with APP_INVALID. instantiateItem inflates a grid for a page and
 * attaches the shared click listener. getItemPosition returns POSITION_NONE, so calling refresh
 * after setApps makes the pager rebuild every page.
 */
package com.belrazo.binder.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belrazo.binder.apps.AppManager.AppType;
import com.belrazo.binder.widget.SpanSource;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppPagerAdapter extends PagerAdapter implements SpanSource {

    private List<AppGridAdapter> adapters = new ArrayList<>();

    private AdapterView.OnItemClickListener itemClickListener;

    public AppPagerAdapter(List<AppType> source, AdapterView.OnItemClickListener listener) {

        itemClickListener = listener;

        setApps(source);
    }

    public void setApps(List<AppType> apps) {

        // A null list keeps the current pages.
        if (apps != null) {

            adapters.clear();

            List<AppType> pageApps = new ArrayList<>(apps);

            // APP_MORE is added to a copy and sorted with the rest, so its place follows AppType's
            // natural order.
            pageApps.add(AppType.APP_MORE);

            Collections.sort(pageApps);

            // Rounds up: for example, 10 apps plus APP_MORE make 11 entries, and ceil(11 / 8)
            // gives 2 pages.
            int pages = (int) Math.ceil(pageApps.size() * 1.00 / 8);

            for (int i = 0; i < pages; i++) {

                List<AppType> pageItems = new ArrayList<>();

                for (int j = 0; j < 8; j++) {

                    // i * 4 * 2 is the first index of page i. The bound check stops at the end of
                    // the list, so page 1 of the 11-entry example takes indexes 8 to 10.
                    if (i * 4 * 2 + j < pageApps
                            .size()) {
                        pageItems.add(pageApps.get(i * 4 * 2
                                + j));
                    }
                }

                addPage(pageItems, 8);

            }

        }
    }

    /**
     * Rebuilds the pages shown, after setApps.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Pads items in place with APP_INVALID up to desetCount. The 3-item page above gets 5 blanks,
     * so every grid holds 8 cells.
     */
    private void addPage(List<AppType> items, int desetCount) {

        if (items.size() < desetCount) {
            for (int i = items.size(); i < desetCount; i++) {
                items.add(AppType.APP_INVALID);
            }
        }

        AppGridAdapter adapter = new AppGridAdapter(items);

        adapters.add(adapter);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page's grid. The grid returned by instantiateItem is itself the page key,
        // which isViewFromObject compares by identity.
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        GridView gridView = (GridView) View.inflate(container.getContext(),
                R.layout.layout_addview_gridview, null);

        gridView.setNumColumns(4);

        gridView.setAdapter(adapters.get(position));

        gridView.setOnItemClickListener(itemClickListener);

        container.addView(gridView);

        return gridView;
    }

    @Override
    public int getCount() {

        return adapters.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Every page uses the same indicator drawable.
     */
    @Override
    public int getSpan(int position) {
        return R.drawable.add_page_indicator;
    }

}
