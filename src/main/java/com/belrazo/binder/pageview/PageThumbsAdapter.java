/*
 * Backs a horizontal list of page thumbnails and marks runs of adjacent pages that share a note
 * with a coloured stripe. reloadPages replaces the contents and builds seenTitles, the ordered
 * list of notes found on two consecutive pages. bindView fills a recycled row through the holder
 * made in newView and chooses a thumbnail, a white placeholder or a spinner. It then colours the
 * stripe by the note's position in seenTitles. The colour index wraps around the palette, so
 * distinct notes can share a colour.
 */
package com.belrazo.binder.pageview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.DisplayConstants;
import com.belrazo.binder.adapter.BaseListAdapter;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.ImageLoadHelper;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.jhk.R;

import it.sephiroth.android.library.widget.AbsHListView;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageThumbsAdapter extends BaseListAdapter<PageItem> {

    private static Logger logger = LoggerFactory.getLogger(PageThumbsAdapter.class);
    /**
     * A single white drawable is shared by every row that has no thumbnail URL but needs no
     * loading spinner: group items and whiteboard pages.
     */
    private static final Drawable blankDrawable = new ColorDrawable(Color.WHITE);

    /**
     * Holds notes that occur on at least two consecutive pages, in first-seen order. A note's
     * index here selects its stripe colour, so entries are only appended and never reordered.
     */
    private List<String> seenTitles = new ArrayList<String>();

    public PageThumbsAdapter(Context thectx) {
        super(thectx);
    }

    /**
     * A null list is logged and returns early, leaving the current rows and seenTitles as they
     * were.
     */
    public void reloadPages(List<PageItem> pages) {
        if (pages == null) {
            logger.error("PageDetailThumbs", "reload(), no pages");
            return;
        }
        // Change notifications are switched off so that clear and addAll do not each trigger a
        // redraw. The single notifyDataSetChanged at the end covers both.
        super.setNotifyOnChange(false);
        if (!super.isEmpty()) {
            super.clear();
            this.seenTitles.clear();
        }
        // Each page is compared with its successor, and stopping at size minus one keeps get(i +
        // 1) in range. Example: notes "A","A","B","B","C" give ["A","B"], so "C" stands alone and
        // gets no stripe. Lists of zero or one page record nothing.
        for (int i = 0; i + 1 < pages.size(); i++) {
            String note = pages.get(i).getPageNote();
            if (!TextUtils.isEmpty(note) && TextUtils.equals(note, pages.get(i + 1).getPageNote())
                    && !this.seenTitles.contains(note)) {
                this.seenTitles.add(note);
            }
        }
        super.addAll(pages);
        super.notifyDataSetChanged();
    }

    @Override
    protected void bindView(View view, Context ctx, int position) {
        PageItem pageItem = this.getItem(position);

        ThumbViewHolder holder = (ThumbViewHolder) view.getTag();
        // The URL comes first, then group items, then whiteboard pages get the placeholder. Any
        // other page without a URL shows the spinner and leaves the image view as the recycled row
        // last had it.
        String thumbUrl = pageItem.loadThumbnail();

        if (!TextUtils.isEmpty(thumbUrl)) {
            ImageLoadHelper.loadThumbnail(holder.thumbnail, thumbUrl);
            holder.progress.setVisibility(View.GONE);
        } else if (pageItem instanceof PageGroupItem) {
            holder.thumbnail.setImageDrawable(PageThumbsAdapter.blankDrawable);
            holder.progress.setVisibility(View.GONE);
        } else if (pageItem.getPageType() == BinderTypes.PageType.PAGE_TYPE_WHITEBOARD) {
            holder.thumbnail.setImageDrawable(PageThumbsAdapter.blankDrawable);
            holder.progress.setVisibility(View.GONE);
        } else {
            holder.progress.setVisibility(View.VISIBLE);
        }

        String title = pageItem.getPageNote();
        if (!TextUtils.isEmpty(title)) {
            // A note is recorded only when the next row has the same note. For notes "A","A","B",
            // row 0 records "A" with colour 0. Row 1 then shows it too, and "B" gets no
            // stripe. reloadPages records notes in page order, so binding order does not matter.
            PageItem nextPage = null;
            // The last row has no successor, so nextPage stays null and the equals check below is
            // false.
            if (position + 1 < this.getCount()) {
                nextPage = this.getItem(position + 1);
            }

            // titles are applied
            String nextPageTitle = nextPage != null ? nextPage.getPageNote() : null;
            boolean applied = TextUtils.equals(nextPageTitle, title);
            if (applied && !this.seenTitles.contains(title)) {
                this.seenTitles.add(title);
            }
        }
        // The stripe shows only when this row's note is in seenTitles. The index wraps with
        // modulo: an index equal to the palette length reuses colour 0.
        if (!this.seenTitles.isEmpty()) {
            boolean found = false;
            if (!TextUtils.isEmpty(title)) {
                int index = this.seenTitles.indexOf(title);
                if (index != -1) {
                    found = true;
                    holder.colorIndicator.setVisibility(View.VISIBLE);
                    holder.colorIndicator.setBackgroundColor(DisplayConstants.colorPalette[index % DisplayConstants.colorPalette.length]);
                }
            }
            // Every branch sets the stripe's visibility explicitly, because a recycled row would
            // otherwise keep the stripe of the row it last showed.
            if (!found) {
                holder.colorIndicator.setVisibility(View.GONE);
            }
        } else {
            holder.colorIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    protected View newView(Context ctx, int position, ViewGroup parent, int mViewTypeCount) {
        // The row is inflated without a parent, so its size is set by hand below as AbsHListView
        // params built from the thumbnail width and height dimensions.
        View rootView = LayoutInflater.from(ctx).inflate(R.layout.row_page_thumbnail, null);

        ThumbViewHolder holder = new ThumbViewHolder();
        holder.thumbnail = (ImageView) rootView.findViewById(R.id.iv_thumbnail);
        holder.progress = (ProgressBar) rootView.findViewById(R.id.loading);
        holder.colorIndicator = rootView.findViewById(R.id.color_indicator);
        ViewRecycler.trackView(this, rootView);
        // The holder is kept as the view's tag so bindView can reach the three child views without
        // another lookup.
        rootView.setTag(holder);

        int defaultWidth = BinderApplicationDelegate.getDimensionSize(R.dimen.page_view_thumb_width);
        int defaultHeight = BinderApplicationDelegate.getDimensionSize(R.dimen.page_view_thumb_height_2);
        rootView.setLayoutParams(new AbsHListView.LayoutParams(defaultWidth, defaultHeight));
        return rootView;
    }

    /**
     * Caches the thumbnail, spinner and stripe views of one row. newView creates one holder for
     * each inflated row.
     */
    public class ThumbViewHolder {

        public ImageView thumbnail;
        public ProgressBar progress;
        public View colorIndicator;

    }
}
