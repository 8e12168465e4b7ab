/*
 * List adapter that turns each CellItem into a row view chosen by the item's own view type.
 * newView builds the view through RowViews factories: top, bottom, header, single, or a menu row
 * that may be borderless. bindView then fills it, using bindHeader for headers and, for everything
 * else, bindRow with the holder kept in the view's tag.
 */
package com.belrazo.binder.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/*
 * RowAdapter used together with RowViews. View type 0: Top row View type 1: Bottom row View type
 * 3: Header View type 4: Single row, any other type: menu row
 */
public class RowAdapter extends BaseListAdapter2<CellItem> {

    public static final String TAG = Observer2.class.getSimpleName();

    /**
     * Passed to every bindRow call; this class only ever reads it.
     */
    private boolean showDivider = false;

    public RowAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        // Type 3 views come from createHeaderRow, which attaches no holder, so only they skip
        // bindRow. Every other type was built with attachHolder.
        switch (getItemViewType(position)) {
            case 3:
                RowViews.bindHeader(view, getItem(position));
                break;
            default:
                RowViews.bindRow(view, (RowViews.RowHolder) view.getTag(), getItem(position), showDivider);
                break;
        }
    }

    protected View newSingleRow(Context context, CellItem item) {

        return RowViews.createSingleRow(context);
    }

    private View newTopRow(Context context, CellItem item) {
        return RowViews.createTopRow(context);
    }

    private View newBottomRow(Context context, CellItem item) {
        return RowViews.createBottomRow(context);
    }

    private View newMenuRow(Context context, CellItem item) {
        // A menu row keeps its padding and border; other default-type items get a borderless row.
        return item.isMenuRow() ? RowViews.createMenuRow(context) :
                RowViews.createBorderlessMenuRow(context);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int type) {

        View view = null;

        // The switch reads the item's view type again instead of using the type argument.
        switch (getItemViewType(position)) {

            case 0:
                view = newTopRow(context, getItem(position));
                break;

            case 1:
                view = newBottomRow(context, getItem(position));
                break;

            case 3:
                view = RowViews.createHeaderRow(context);
                break;

            case 4:
                view = newSingleRow(context, getItem(position));
                break;

            default:
                view = newMenuRow(context, getItem(position));
                break;
        }

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public int getViewTypeCount() {
        // Android list views need each view type to fall between 0 and 4 here, so menu rows must
        // use type 2 to stay in range.
        return 5;
    }
}
