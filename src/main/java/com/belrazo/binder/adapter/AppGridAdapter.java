/*
 * Grid adapter over a fixed list of AppType cells, each drawn as one TextView with its icon above
 * its title. The list is copied at construction. Cells whose id is -1 are drawn blank, which lets
 * a page be padded out to a full grid.
 */
package com.belrazo.binder.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrazo.binder.apps.AppManager.AppType;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;

public class AppGridAdapter extends BaseAdapter {

    static class ViewHolder {
        TextView textView;
    }

    private List<AppType> items = new ArrayList<>();

    /**
     * The source is copied, so later changes to the caller's list do not reach the grid. A null
     * source makes addAll throw.
     */
    public AppGridAdapter(List<AppType> source) {
        items.clear();
        items.addAll(source);
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is the AppType id, so every padding cell reports -1.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A ViewHolder is inflated and cached only for a new view; a recycled view reuses the
        // holder stored in its tag.
        if (null == convertView) {

            convertView = View.inflate(parent.getContext(), R.layout.layout_addview_gridview_cell, null);

            holder = new ViewHolder();

            holder.textView = (TextView) convertView.findViewById(R.id.ItemText);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AppType type = items.get(position);

        if (type.getId() != -1) {

            holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, type.getIconRes(), 0, 0);

            holder.textView.setText(type.getTitleRes());

        } else {
            // Both the drawable and the text are cleared because a recycled view may still show an
            // earlier app.
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.textView.setText("");
        }
        return convertView;
    }

}
