/*
 * Static factories and binders for row cells. Each create method inflates a layout (row_cell_menu
 * for body rows, row_cell_header for headers) and sets padding and an inner background that frames
 * the row as top, bottom, single or borderless. attachHolder stores a RowHolder of the row's child
 * views in its tag. bindRow later copies a CellItem's label, colors, values, subtitle and icon
 * into that holder, while bindHeader sets only the title. The RowHolder setters hide a view when
 * its value is null and skip views the layout lacks.
 */
package com.belrazo.binder.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.util.UriUtils;
import com.belrazo.binder.widget.MoxIconView;
import com.belrazo.jhk.R;

public class RowViews {

    /**
     * Child views are looked up once by attachHolder. Any of them is null when the layout has no
     * such id, which is why the setters check for null.
     */
    public static class RowHolder {
        public TextView label;
        public View disclosure;
        public MoxIconView icon;
        public TextView subtitle;
        public TextView providedValue;
        public ImageView leftIndicator;
        public ImageView providedIcon;

        /**
         * A null text hides the value with GONE so it takes no space; otherwise the text is shown
         * in a fixed color.
         */
        public void setProvidedValue(CharSequence text) {
            if (providedValue != null) {
                if (text != null) {
                    providedValue.setText(text);
                    providedValue.setTextColor(Color.rgb(0x21, 0x3f, 0x7d));
                    providedValue.setVisibility(View.VISIBLE);
                } else {
                    providedValue.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Requests the image at the row icon height for both sides, which makes it square. A null
         * text leaves the icon as it was instead of hiding it.
         */
        public void setIconUri(CharSequence text) {
            if (icon != null && text != null) {
                int height = icon.getContext().getResources()
                        .getDimensionPixelSize(R.dimen.row_cell_icon_height);
                icon.setImageUri(UriUtils.parseUri(text.toString()), height, height);
                icon.setVisibility(View.VISIBLE);
            }
        }

        public void setIconRes(int res) {
            if (icon != null) {
                icon.setImageResource(res);
                icon.setVisibility(View.VISIBLE);
            }
        }

        public void setIconVisible(boolean visible) {
            if (icon != null) {
                icon.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        public void setSubtitle(CharSequence text) {
            if (subtitle != null) {
                if (text != null) {
                    subtitle.setText(text);
                    subtitle.setVisibility(View.VISIBLE);
                } else {
                    subtitle.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Expects a view from createHeaderRow and sets the CellItem's headerTitle field as the title.
     */
    public static void bindHeader(View view, CellItem cell) {
        TextView titleView = (TextView) view.findViewById(R.id.tv_header_title);
        titleView.setText(cell.headerTitle);
    }

    
    /**
     * Changes only left and right padding: with paddingRes 0 it uses row_cell_padding, otherwise
     * paddingRes. Top and bottom keep what the create method set.
     */
    private static void applyPadding(Context context, View v, int paddingRes) {
        Resources res = context.getResources();
        int padding = res.getDimensionPixelSize(R.dimen.row_cell_padding);
        if (paddingRes != 0) {
            padding = res.getDimensionPixelSize(paddingRes);
        }
        int paddingBottom = v.getPaddingBottom();
        int paddingTop = v.getPaddingTop();
        v.setPadding(padding, paddingTop, padding, paddingBottom);
    }

    /**
     * Rows are recycled between items, so every field is written on each bind; a field left
     * unwritten would show the previous item's value.
     */
    public static void bindRow(View row, RowHolder holder, CellItem cell, boolean showDivider) {
        Context context = row.getContext();
        applyPadding(context, row, cell.getPaddingRes());
        if (cell.getLabel() != null) {
            holder.label.setText(cell.getLabel());
            View disclosure = holder.disclosure;
            if (cell.isIconVisible()) {
                if (cell.getIconBackgroundRes() != 0) {
                    disclosure.setBackgroundResource(cell.getIconBackgroundRes());
                }
                disclosure.setVisibility(View.VISIBLE);
            } else {
                disclosure.setVisibility(View.GONE);
            }
        }
        // A label color of 0 means unset and restores black, so a recycled row does not keep
        // another item's color.
        if (cell.getLabelColor() != 0) {
            holder.label.setTextColor(cell.getLabelColor());
        } else {
            holder.label.setTextColor(Color.BLACK);
        }

        holder.label.setText(cell.getLabel());
        
        holder.setProvidedValue(cell.getProvidedValue());

        holder.disclosure.setVisibility(cell.isIconVisible() ? View.VISIBLE : View.GONE);
        if (cell.getIconBackgroundRes() != 0) {
            holder.disclosure.setBackgroundResource(cell.getIconBackgroundRes());
        }
        holder.setSubtitle(cell.getSubtitle());

        if (cell.getIconUri() != null) {
            holder.setIconUri(cell.getIconUri());
        }

        // The icon is chosen in this order: iconRes, then iconUri, then defaultIconRes, and with
        // none of them the icon is hidden. For example, a cell with iconRes 0, a uri and a default
        // resource shows the uri image.
        if (cell.getIconRes() != 0) {
            holder.setIconRes(cell.getIconRes());
        } else if (cell.getIconUri() != null) {
            holder.setIconUri(cell.getIconUri());
        } else if (cell.getDefaultIconRes() != 0) {
            holder.setIconRes(cell.getDefaultIconRes());
        } else {
            holder.setIconVisible(false);
        }
        if (holder.icon != null) {
            // Framed cells get the image_frame background. For other cells the background is
            // cleared, in case the recycled row had a frame.
            if (cell.framed) {
                holder.icon.setBackgroundResource(R.drawable.image_frame);
            } else {
                holder.icon.setBackgroundDrawable(null);
            }
        }

        // Rows that are not auto-size get a square icon of row_cell_icon_height, through new
        // RelativeLayout params that replace the old ones.
        if (!cell.isAutoSizeIcon()) {
            Resources res = holder.icon.getContext().getResources();
            int heightIcon = res.getDimensionPixelSize(R.dimen.row_cell_icon_height);
            holder.icon.setLayoutParams(new RelativeLayout.LayoutParams(heightIcon, heightIcon));
        }
        
        // A provided icon of 0 is hidden; any other resource is shown as the icon's background.
        if (cell.getProvidedIconRes() == 0) {
            holder.providedIcon.setVisibility(View.GONE);
        } else {
            holder.providedIcon.setVisibility(View.VISIBLE);
            holder.providedIcon.setBackgroundResource(cell.getProvidedIconRes());
        }

    }

    /**
     * Bottom rows pad the sides and the bottom but not the top, unlike createRow, which pads only
     * the top. The input_bottom background goes on the inner layout_row_cell_menu, not on the row
     * itself.
     */
    public static View createBottomRow(Context context) {

        View row = LayoutInflater.from(context).inflate(R.layout.row_cell_menu, null);

        View layoutRowCellMenu = row.findViewById(R.id.layout_row_cell_menu);

        applyRowPadding(context, row);
        layoutRowCellMenu.setBackgroundResource(R.drawable.input_bottom);

        attachHolder(row);
        return row;
    }

    /**
     * Zero top padding, and row_cell_top_padding at the bottom.
     */
    private static void applyRowPadding(Context context, View row) {
        int padding = context.getResources().getDimensionPixelSize(R.dimen.row_cell_padding);
        row.setPadding(padding, 0, padding, context.getResources().getDimensionPixelSize(
                R.dimen.row_cell_top_padding));
    }

    public static View createSingleRow(Context context) {

        return createRow(context, true);
    }

    public static View createTopRow(Context context) {

        return createRow(context, false);
    }

    /**
     * Shared by single and top rows: the top padding is row_cell_top_padding and the bottom is 0.
     * isSingle picks input_single over input_top for the inner layout.
     */
    protected static View createRow(Context context, boolean isSingle) {

        View row = LayoutInflater.from(context).inflate(R.layout.row_cell_menu, null);
        View layoutCellMenu = row.findViewById(R.id.layout_row_cell_menu);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.row_cell_padding);

        row.setPadding(padding, context.getResources().getDimensionPixelSize(
                R.dimen.row_cell_top_padding), padding, 0);
        if (isSingle)
            layoutCellMenu.setBackgroundResource(R.drawable.input_single);
        else
            layoutCellMenu.setBackgroundResource(R.drawable.input_top);

        attachHolder(row);
        return row;
    }

    /**
     * Header rows get no holder, so RowAdapter binds them with bindHeader only.
     */
    public static View createHeaderRow(Context context) {
        View row = LayoutInflater.from(context).inflate(R.layout.row_cell_header, null);
        return row;
    }

    /**
     * Menu rows keep the layout's own background and get side padding only.
     */
    public static View createMenuRow(Context context) {
        View row = LayoutInflater.from(context).inflate(R.layout.row_cell_menu, null);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.row_cell_padding);
        row.setPadding(padding, 0, padding, 0);
        attachHolder(row);
        return row;
    }

    /**
     * Removes all padding and the inner background, so the row draws no frame.
     */
    public static View createBorderlessMenuRow(Context context) {
        View row = LayoutInflater.from(context).inflate(R.layout.row_cell_menu, null);
        row.setPadding(0, 0, 0, 0);

        View layoutCellMenu = row.findViewById(R.id.layout_row_cell_menu);
        layoutCellMenu.setBackgroundResource(0);

        attachHolder(row);

        return row;
    }

    
    /**
     * Must run on every body row before bindRow, which reads the holder from the tag. The lookups
     * happen once per inflated view, not once per bind.
     */
    public static void attachHolder(View row) {
        RowHolder holder = new RowHolder();
        holder.label = (TextView) row.findViewById(R.id.tv_row_label);
        holder.providedValue = (TextView) row.findViewById(R.id.tv_row_provided_value);
        holder.disclosure = row.findViewById(R.id.iv_disclosure_row_simple_text);
        holder.icon = (MoxIconView) row.findViewById(R.id.iv_icon);
        holder.subtitle = (TextView) row.findViewById(R.id.tv_row_subtitle);
        holder.leftIndicator = (ImageView) row.findViewById(R.id.iv_left_indicator);
        holder.providedIcon = (ImageView) row.findViewById(R.id.iv_provided_icon);
        row.setTag(holder);
    }

}
