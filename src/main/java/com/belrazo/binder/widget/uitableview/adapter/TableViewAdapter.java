package com.belrazo.binder.widget.uitableview.adapter;

import android.content.Context;
import android.view.View;

import com.belrazo.binder.widget.uitableview.model.HeaderInfo;
import com.belrazo.binder.widget.uitableview.model.IndexPath;
import com.belrazo.binder.widget.uitableview.model.TableItem;
import com.belrazo.binder.widget.uitableview.view.TableHeaderView;

/**
 * The data of a UITableView: its sections, their rows and headers. The table asks for the header
 * of each section and the item of each row, then has them bound to views (recycled views are
 * handed back for reuse).
 *
 * @param <V> the view of a row
 */
public abstract class TableViewAdapter<V extends View> {

    public abstract int getSectionCount();

    public abstract int getRowCount(int section);

    /** The type of the row at this path, as the adapter defines them; -1 for none. */
    public int getItemType(IndexPath path) {
        return -1;
    }

    /** What the header of this section shows; null for no header. */
    public abstract HeaderInfo createHeaderView(Context context, IndexPath path);

    /** The item of the row at this path. */
    public abstract TableItem getItemAt(Context context, IndexPath path);

    /** Fills in the header view (new when headerView is null). */
    public abstract TableHeaderView bindHeader(Context context, IndexPath path, HeaderInfo header,
                                               TableHeaderView headerView);

    /** Fills in the row's view (new when cellView is null). */
    public abstract V bindCell(Context context, IndexPath path, TableItem item, V cellView);

    /** The height of the row at this path, in pixels; 0 leaves it to the view. */
    public int getCellHeight(IndexPath path) {
        return 0;
    }
}
