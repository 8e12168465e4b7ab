/*
 * Shows a floating list of up to four file options whose presence and enabled state come from
 * boolean arguments set by newInstance. onCreateView maps option ids to labels, feeds them to
 * OptionAdapter and routes clicks through OptionClickListener. That listener dismisses the dialog
 * and passes the click on to whatever was given to setOnItemClickListener. Window size, dimming
 * and placement are set in onStart and setupWindowPosition, and differ between tablets and phones.
 */
package com.belrazo.binder.filedialog;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.jhk.R;

public class FileOptionDialog extends android.support.v4.app.DialogFragment {
    private ListView listView;
    /**
     * Read by OptionClickListener; it may stay null, in which case a click only dismisses the
     * dialog.
     */
    AdapterView.OnItemClickListener itemClickListener;

    /**
     * Stores each flag in the arguments bundle, so the flags are rebuilt with the fragment. The
     * show flags decide whether Add File and New Folder appear, the enable flags whether rows can
     * be clicked, and filesView picks file or page wording for the two select rows.
     */
    public static FileOptionDialog newInstance(boolean enableAddFile, boolean enableNewFolder, boolean enableSelectFiles, boolean enableSelectAllFiles, boolean showAddFile, boolean showNewFolder, boolean filesView) {
        FileOptionDialog dialog = new FileOptionDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("enableAddFile", enableAddFile);
        bundle.putBoolean("enableNewFolder", enableNewFolder);
        bundle.putBoolean("enableSelectFiles", enableSelectFiles);
        bundle.putBoolean("enableSelectAllFiles", enableSelectAllFiles);
        bundle.putBoolean("showAddFile", showAddFile);
        bundle.putBoolean("showNewFolder", showNewFolder);
        bundle.putBoolean("isFilesView", filesView);
        dialog.setArguments(bundle);
        return dialog;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // no title, holo light dialog theme
        this.setStyle(1, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = this.getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.6f;

        // On tablets the dialog is a fixed 600 pixels wide; on phones it spans the screen, and in
        // both cases its height follows the content.
        if (AndroidUtils.isTablet(BinderApplicationDelegate.getContext())) {
            params.width = 600;
        } else {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setWindowAnimations(R.style.DialogAnimation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.mx_file_option_dialog, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        // Keys are option ids (0 add file, 1 new folder, 2 select, 3 select all) and values are
        // string resources. SparseIntArray keeps its keys in ascending order, so rows always
        // appear in id order.
        SparseIntArray list = new SparseIntArray();
        if (isAddFileShown()) {
            list.put(0, R.string.Add_File);
        }
        if (isNewFolderShown()) {
            list.put(1, R.string.New_Folder);
        }

        // The two select rows are always added, and only their wording changes. With no arguments
        // at all, only these two rows show, both disabled and with page wording.
        if (isFilesView()) {
            list.put(2, R.string.Select_Files);
            list.put(3, R.string.Select_All_Files);
        } else {
            list.put(2, R.string.Select_Pages);
            list.put(3, R.string.Select_All_Pages);
        }

        final OptionAdapter fileOptionAdapter = new OptionAdapter(getActivity(), list);
        listView.setAdapter(fileOptionAdapter);
        listView.setOnItemClickListener(new OptionClickListener(this));

        setupWindowPosition();
        return view;
    }

    private void setupWindowPosition() {
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams attr = window.getAttributes();
        if (AndroidUtils.isTablet(BinderApplicationDelegate.getContext())) {
            // With bottom gravity, y is an upward offset from the bottom edge, so on tablets the
            // dialog is lifted by the action bar height in the bottom-right corner.
            window.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            attr.y = BinderApplicationDelegate.getDimensionSize(R.dimen.action_bar_height);
        } else {
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
        window.setAttributes(attr);
    }

    /**
     * Each argument getter returns false when no arguments were set.
     */
    private boolean isAddFileEnabled() {
        return getArguments() == null ? false : getArguments().getBoolean("enableAddFile");
    }

    private boolean isNewFolderEnabled() {
        return getArguments() == null ? false : getArguments().getBoolean("enableNewFolder");
    }

    private boolean isSelectFilesEnabled() {
        return getArguments() == null ? false : getArguments().getBoolean("enableSelectFiles");
    }

    private boolean isSelectAllFilesEnabled() {
        return super.getArguments() == null ? false : getArguments().getBoolean("enableSelectAllFiles");
    }

    private boolean isAddFileShown() {
        return super.getArguments() == null ? false : getArguments().getBoolean("showAddFile");
    }

    private boolean isNewFolderShown() {
        return super.getArguments() == null ? false : getArguments().getBoolean("showNewFolder");
    }

    private boolean isFilesView() {
        return super.getArguments() == null ? false : getArguments().getBoolean("isFilesView");
    }

    /**
     * Holds the labels as its items plus a parallel array of option ids, so a row's position and
     * its id can differ. For example, with Add File hidden and New Folder shown the ids are [1, 2,
     * 3], and position 0 is New Folder with id 1. Click handlers must therefore act on the id, not
     * on the position.
     */
    private class OptionAdapter extends ArrayAdapter<String> {

        // option id for each position
        private final int[] itemIds;

        public OptionAdapter(Context context, SparseIntArray data) {
            super(context, R.layout.mx_item_file_option);
            int size = data.size();
            itemIds = new int[size];
            // Both loops walk the same index order, which keeps itemIds[i] matched to the label
            // added at i.
            for (int i = 0; i < size; i++) {
                itemIds[i] = data.keyAt(i);
            }

            for (int i = 0; i < size; i++) {
                super.add(context.getString(data.valueAt(i)));
            }
        }

        @Override
        public long getItemId(int position) {
            return itemIds[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.mx_item_file_option, parent, false);
            }

            ImageButton imageView = (ImageButton) convertView.findViewById(R.id.icon);
            imageView.setImageResource(getIconResource(position));
            // Disabled rows are greyed out through the enabled state of the icon and text, in step
            // with isEnabled.
            imageView.setEnabled(isEnabled(position));

            TextView textView = (TextView) convertView.findViewById(R.id.text);
            textView.setText(super.getItem(position));
            textView.setEnabled(isEnabled(position));
            return convertView;
        }

        /**
         * Returns 0 for an id outside 0 to 3, which the rows built in onCreateView never have.
         */
        private int getIconResource(int position) {
            int resId = 0;
            switch ((int) getItemId(position)) {
                case 0:
                    resId = R.drawable.mx_selector_file_menu_add;
                    break;
                case 1:
                    resId = R.drawable.mx_selector_file_menu_addfolder;
                    break;
                case 2:
                    resId = R.drawable.mx_files_menu_select_selector;
                    break;
                case 3:
                    resId = R.drawable.mx_files_menu_selectall_selector;
                    break;
            }
            return resId;
        }

        /**
         * ListView treats a row for which this returns false as not clickable, so disabled options
         * never reach the click listener.
         */
        @Override
        public boolean isEnabled(int position) {
            boolean isEnabled = false;
            switch ((int) getItemId(position)) {
                case 0:
                    isEnabled = isAddFileEnabled();
                    break;
                case 1:
                    isEnabled = isNewFolderEnabled();
                    break;
                case 2:
                    isEnabled = isSelectFilesEnabled();
                    break;
                case 3:
                    isEnabled = isSelectAllFilesEnabled();
                    break;
                default:
                    isEnabled = super.isEnabled(position);
            }

            return isEnabled;
        }
    }
}
