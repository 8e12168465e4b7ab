package com.belrazo.binder.widget.uitableview.adapter;

import android.content.Context;
import android.view.View;

import com.belrazo.binder.widget.uitableview.model.CellInfo;
import com.belrazo.binder.widget.uitableview.model.HeaderInfo;
import com.belrazo.binder.widget.uitableview.model.IndexPath;
import com.belrazo.binder.widget.uitableview.model.TableItem;
import com.belrazo.binder.widget.uitableview.view.TableHeaderView;

/**
 * A TableViewAdapter whose rows are CellInfo items: subclasses make the header info, the cell
 * info and bind them.
 *
 * @param <V> the view of a row
 */
public abstract class UITableViewAdapter<V extends View> extends TableViewAdapter<V> {

    public UITableViewAdapter() {
    }

    public abstract HeaderInfo createHeader(Context context, IndexPath path);

    public abstract CellInfo createCellInfo(Context context, IndexPath path);

    public abstract TableHeaderView createCellView(Context context, IndexPath path, HeaderInfo header,
                                                   TableHeaderView view);

    public abstract V bindCell(Context context, IndexPath path, CellInfo info, V view);

    @Override
    public final HeaderInfo createHeaderView(Context context, IndexPath path) {
        return createHeader(context, path);
    }

    @Override
    public final TableItem getItemAt(Context context, IndexPath path) {
        return createCellInfo(context, path);
    }

    @Override
    public final TableHeaderView bindHeader(Context context, IndexPath path, HeaderInfo header,
                                            TableHeaderView headerView) {
        return createCellView(context, path, header, headerView);
    }

    @Override
    public final V bindCell(Context context, IndexPath path, TableItem item, V cellView) {
        CellInfo info = item instanceof CellInfo ? (CellInfo) item : null;
        if (info == null) {
            // an item that is not a CellInfo is shown as an empty row
            info = new CellInfo();
        }
        return bindCell(context, path, info, cellView);
    }
}
