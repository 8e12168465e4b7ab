/*
 * List adapter for the settings rows. It builds and binds view type 5, a usage row, itself and
 * passes every other type to the parent adapter with added padding. The inflated usage row is kept
 * in a field, and bindUsage fills its progress bar and description from a UsageData item. Because
 * bindUsage is public and writes to that stored view, it has an effect only after a usage row has
 * been inflated.
 */
package com.belrazo.binder.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.adapter.FilterableRowAdapter;
import com.belrazo.jhk.R;

public class SettingsAdapter extends FilterableRowAdapter {

    /**
     * Most recently inflated usage row; it stays null until newView builds one, and bindUsage
     * skips its work while it is null.
     */
    private View usageCell;

    public SettingsAdapter(Context context) {
        super(context);
    }

    @Override
    protected View newView(final Context context, int position, ViewGroup parent, int type) {
        View itemView = null;
        // The type is recomputed from the position; the type argument is only passed on to the
        // parent.
        int itemViewType = getItemViewType(position);

        switch (itemViewType) {
            case 5: // usage cell
                itemView = inflateUsageCell(context, position);
                break;
            default:
                itemView = super.newView(context, position, parent, type);
                int padding = context.getResources().getDimensionPixelSize(R.dimen.row_cell_padding);
                // Types 4 and 1 get the row_cell_top_padding size as the fourth setPadding
                // argument, which is the bottom edge; every other type gets 0 there.
                int topPadding = (itemViewType == 4 || itemViewType == 1)
                        ? context.getResources().getDimensionPixelSize(R.dimen.row_cell_top_padding) : 0;
                itemView.setPadding(padding, 0, padding, topPadding);
                break;
        }
        return itemView;
    }

    private View inflateUsageCell(Context context, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        usageCell = inflater.inflate(R.layout.row_setting_usage_cell, null);
        return usageCell;
    }

    @Override
    protected void bindView(final View view, final Context context, int position) {
        int itemViewType = getItemViewType(position);
        switch (itemViewType) {
            case 5: // usage cell
                bindUsageCell(view, context, position);
                break;
            default:
                super.bindView(view, context, position);
                break;
        }
    }

    private void bindUsageCell(View view, Context context, int position) {
        // The item at a type 5 position must be a UsageData, or this cast fails.
        UsageData usage = (UsageData) getItem(position);
        bindUsage(usage);
    }

    public void bindUsage(final UsageData usageData) {
        if (usageCell != null) {
            ProgressBar usageBar = (ProgressBar) usageCell.findViewById(R.id.pb_usage);
            usageBar.setProgress(usageData.getPercent());
            TextView description = (TextView) usageCell.findViewById(R.id.tv_description);
            // A limit of zero is shown as unlimited, with the used amount and the days left filled
            // into the format string.
            if (usageData.getLimit() == 0) {
                description.setText(BinderApplicationDelegate.getFormattedString(R.string.Unlimited_used_day_left_in_cycle, new Object[]{usageData.getUsed(), usageData.getDaysLeft()}));
            } else if ((usageData.getLimit() - usageData.getUsed()) < 0) {
            }
        }
    }

}
