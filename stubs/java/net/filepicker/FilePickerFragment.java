/*
 * Stand-in for the file-picker library that the local file browser screen extends (it came under
 * the short names net.a.a.*), which no registry here serves. Written from that screen's calls: a
 * fragment listing the device's shared storage, where folders open on tap, files are ticked on
 * tap, back goes up a folder, and every change of the ticked files is reported.
 */
package net.filepicker;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class FilePickerFragment extends Fragment {

    public interface OnSelectionChangedListener {
        void onSelectionChanged(ArrayList<PickedFile> selected);
    }

    /** The list while the view exists, else null. */
    protected FileList browser;
    /** Set once the view is gone. */
    protected boolean finished;
    private OnSelectionChangedListener selectionListener;

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.selectionListener = listener;
        if (browser != null) {
            browser.setListener(listener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView pathView = new TextView(inflater.getContext());
        int pad = (int) (8 * inflater.getContext().getResources().getDisplayMetrics().density);
        pathView.setPadding(pad * 2, pad, pad * 2, pad);
        layout.addView(pathView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ListView listView = new ListView(inflater.getContext());
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        finished = false;
        browser = new FileList(inflater.getContext(), listView, pathView, Environment.getExternalStorageDirectory());
        browser.setListener(selectionListener);
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        finished = true;
        browser = null;
    }
}
