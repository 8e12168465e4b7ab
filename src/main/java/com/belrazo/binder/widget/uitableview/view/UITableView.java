package com.belrazo.binder.widget.uitableview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.belrazo.binder.widget.uitableview.adapter.TableViewAdapter;
import com.belrazo.binder.widget.uitableview.listener.OnCellClickListener;
import com.belrazo.binder.widget.uitableview.model.HeaderInfo;
import com.belrazo.binder.widget.uitableview.model.IndexPath;
import com.belrazo.binder.widget.uitableview.model.TableItem;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * A grouped table: the sections of a TableViewAdapter, each a header followed by its rows, in a
 * list. Taps on rows go to the OnCellClickListener with the row's index path; reloadData() shows
 * the adapter's data anew.
 */
public class UITableView extends ListView implements AdapterView.OnItemClickListener {

    private TableViewAdapter<?> tableAdapter;
    private OnCellClickListener cellClickListener;
    private final RowsAdapter rowsAdapter = new RowsAdapter();

    public UITableView(Context context) {
        super(context);
        init();
    }

    public UITableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UITableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setDivider(null);
        setDividerHeight(0);
        setOnItemClickListener(this);
    }

    /** Shows the sections and rows of this adapter. */
    public void setAdapter(TableViewAdapter<?> adapter) {
        this.tableAdapter = adapter;
        rowsAdapter.rebuild();
        if (getAdapter() != rowsAdapter) {
            super.setAdapter(rowsAdapter);
        } else {
            rowsAdapter.notifyDataSetChanged();
        }
    }

    public TableViewAdapter<?> getTableAdapter() {
        return tableAdapter;
    }

    public void setOnCellClickListener(OnCellClickListener listener) {
        this.cellClickListener = listener;
    }

    /** Asks the adapter for its sections and rows again and shows them. */
    public void reloadData() {
        rowsAdapter.rebuild();
        rowsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        IndexPath path = rowsAdapter.pathAt(position - getHeaderViewsCount());
        if (path != null && !path.isHeader() && cellClickListener != null) {
            cellClickListener.onCellClick(view, path);
        }
    }

    /** The sections laid out as one list: each header, then the rows under it. */
    private class RowsAdapter extends BaseAdapter {

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_CELL = 1;

        private final List<IndexPath> paths = new ArrayList<IndexPath>();
        private final List<HeaderInfo> headers = new ArrayList<HeaderInfo>();
        /** The item each row view showed last. */
        private final WeakHashMap<View, TableItem> shown = new WeakHashMap<View, TableItem>();

        void rebuild() {
            paths.clear();
            headers.clear();
            if (tableAdapter == null) {
                return;
            }
            Context context = getContext();
            int sections = tableAdapter.getSectionCount();
            for (int s = 0; s < sections; s++) {
                IndexPath headerPath = IndexPath.forHeader(s, sections);
                HeaderInfo header = tableAdapter.createHeaderView(context, headerPath);
                if (header != null) {
                    paths.add(headerPath);
                    headers.add(header);
                }
                int rows = tableAdapter.getRowCount(s);
                for (int r = 0; r < rows; r++) {
                    boolean lastOfTable = s == sections - 1 && r == rows - 1;
                    paths.add(new IndexPath(lastOfTable ? IndexPath.FLAG_BOTTOM_SPACING : 0, s, r,
                            sections, rows));
                    headers.add(null);
                }
            }
        }

        IndexPath pathAt(int position) {
            return position >= 0 && position < paths.size() ? paths.get(position) : null;
        }

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            IndexPath path = pathAt(position);
            if (path == null || tableAdapter == null) {
                return null;
            }
            return path.isHeader() ? headers.get(position) : tableAdapter.getItemAt(getContext(), path);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            IndexPath path = pathAt(position);
            return path != null && path.isHeader() ? TYPE_HEADER : TYPE_CELL;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            IndexPath path = pathAt(position);
            if (path == null || path.isHeader() || tableAdapter == null) {
                return false;
            }
            TableItem item = tableAdapter.getItemAt(getContext(), path);
            return item == null || item.isEnabled();
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public View getView(int position, View convertView, ViewGroup parent) {
            IndexPath path = paths.get(position);
            Context context = getContext();
            if (path.isHeader()) {
                TableHeaderView headerView = convertView instanceof TableHeaderView
                        ? (TableHeaderView) convertView : null;
                if (headerView != null) {
                    headerView.setIndexPath(path);
                }
                return tableAdapter.bindHeader(context, path, headers.get(position), headerView);
            }
            TableItem item = tableAdapter.getItemAt(context, path);
            if (item != null && (convertView == null || shown.get(convertView) != item)) {
                // a new view, or a recycled one that showed another row: fill it in anew
                item.setChanged();
            }
            if (convertView instanceof TableCellBase) {
                ((TableCellBase) convertView).setIndexPath(path);
            }
            View view = ((TableViewAdapter) tableAdapter).bindCell(context, path, item, convertView);
            if (item != null) {
                item.clearChanged();
                shown.put(view, item);
            }
            int height = tableAdapter.getCellHeight(path);
            if (height > 0) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp == null) {
                    view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height));
                } else {
                    lp.height = height;
                }
            }
            return view;
        }
    }
}
