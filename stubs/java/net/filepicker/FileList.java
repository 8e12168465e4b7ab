/*
 * Stand-in for the file-picker library that the local file browser screen extends (it came under
 * the short names net.a.a.*), which no registry here serves. Written from that screen's calls: a
 * fragment listing the device's shared storage, where folders open on tap, files are ticked on
 * tap, back goes up a folder, and every change of the ticked files is reported.
 */
package net.filepicker;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/** The folder being shown in a ListView, and the files ticked in any folder. */
public class FileList implements AdapterView.OnItemClickListener {
    private final File root;
    private final ListView listView;
    private final TextView pathView;
    private final ArrayAdapter<PickedFile> adapter;
    private final Map<String, PickedFile> selected = new LinkedHashMap<String, PickedFile>();
    private File current;
    private FilePickerFragment.OnSelectionChangedListener listener;

    public FileList(Context context, ListView listView, TextView pathView, File root) {
        this.root = root;
        this.listView = listView;
        this.pathView = pathView;
        this.adapter = new ArrayAdapter<PickedFile>(context, android.R.layout.simple_list_item_multiple_choice);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        show(root);
    }

    void setListener(FilePickerFragment.OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    /** The ticked files, in the order they were ticked. */
    public ArrayList<PickedFile> getSelectedFiles() {
        return new ArrayList<PickedFile>(selected.values());
    }

    /** Shows the parent folder; false when already at the top. */
    public boolean navigateUp() {
        if (current == null || current.equals(root) || current.getParentFile() == null) {
            return false;
        }
        show(current.getParentFile());
        return true;
    }

    private void show(File dir) {
        current = dir;
        pathView.setText(dir.getAbsolutePath());
        File[] files = dir.listFiles();
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        adapter.setNotifyOnChange(false);
        adapter.clear();
        for (File file : files) {
            if (!file.isHidden()) {
                adapter.add(new PickedFile(file));
            }
        }
        adapter.notifyDataSetChanged();
        listView.clearChoices();
        for (int i = 0; i < adapter.getCount(); i++) {
            listView.setItemChecked(i, selected.containsKey(adapter.getItem(i).path));
        }
        listView.setSelection(0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PickedFile item = adapter.getItem(position);
        if (item.isDirectory()) {
            listView.setItemChecked(position, false);
            show(item.file);
            return;
        }
        if (selected.containsKey(item.path)) {
            selected.remove(item.path);
        } else {
            selected.put(item.path, item);
        }
        listView.setItemChecked(position, selected.containsKey(item.path));
        if (listener != null) {
            listener.onSelectionChanged(getSelectedFiles());
        }
    }
}
