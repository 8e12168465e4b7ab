package com.belrazo.binder.apps.cloud;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.adapter.Result;
import com.belrazo.binder.apps.browser.Entry;
import com.belrazo.jhk.R;

/**
 * One folder of a cloud storage account as list rows: folders with the folder icon, files with
 * their last change and size. A selectable file shows a check box, checked for the item picked
 * last.
 */
class CloudEntryAdapter extends Result<Entry> {

    CloudEntryAdapter(Context context, String title) {
        super(context, title);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        return LayoutInflater.from(context).inflate(R.layout.mx_item_file_list_view, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        Entry entry = getItem(position);
        if (entry == null) {
            return;
        }
        boolean isFolder = entry.folder || entry.type == Entry.Type.ENTRY_FOLDER;

        TextView nameView = (TextView) view.findViewById(R.id.tv_name);
        if (nameView != null) {
            nameView.setText(entry.name);
        }

        ImageView iconView = (ImageView) view.findViewById(R.id.iv_icon);
        if (iconView != null) {
            iconView.setImageResource(isFolder ? R.drawable.files_folder_big : R.drawable.files_unknown_normal);
        }

        // Files show "modified, size"; folders show nothing under the name.
        TextView detailsView = (TextView) view.findViewById(R.id.tv_details);
        if (detailsView != null) {
            if (isFolder) {
                detailsView.setVisibility(View.GONE);
            } else {
                String size = Formatter.formatFileSize(context, entry.size);
                detailsView.setText(TextUtils.isEmpty(entry.modified) ? size : entry.modified + ", " + size);
                detailsView.setVisibility(View.VISIBLE);
            }
        }

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        if (checkBox != null) {
            if (!isFolder && entry.selectable) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(isSelected(entry));
            } else {
                checkBox.setVisibility(View.GONE);
            }
        }

        // The rows of the board's own files have these; cloud entries do not.
        hide(view, R.id.iv_thumbnail);
        hide(view, R.id.iv_info);
        hide(view, R.id.pb_uploading);
        hide(view, R.id.tv_page_comments);
        hide(view, R.id.group_indicator_container);
    }

    private static void hide(View row, int id) {
        View child = row.findViewById(id);
        if (child != null) {
            child.setVisibility(View.GONE);
        }
    }
}
