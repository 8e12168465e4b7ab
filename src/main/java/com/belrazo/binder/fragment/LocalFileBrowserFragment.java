/*
 * Local file picker screen, built on a library FilePickerFragment, that ties the picker's
 * selection to the stack activity's action bar. It reads the bar in onViewCreated and registers
 * for selection changes in onActivityCreated; each change switches the right button between Cancel
 * and Import. Import posts a Token of type 166 with the request origin, the requester and the
 * picked paths, then finishes the stack activity. Back presses navigate up inside the picker when
 * it can.
 */
package com.belrazo.binder.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;

import net.filepicker.FilePickerFragment;
import net.filepicker.PickedFile;
import net.filepicker.Storage;

public class LocalFileBrowserFragment extends FilePickerFragment 
        implements View.OnClickListener, DialogStackActivity.BackPressHandler, ActionBarProvider ,FilePickerFragment.OnSelectionChangedListener{

    private ActionBarView actionBar;

    private enum LocalButtonTag {
        CANCEL,
        UPLOAD,
    }

    /**
     * Null when there are no arguments or no REQUEST_FROM key; submitSelection forwards the value
     * unchanged.
     */
    private String getRequestFrom() {
        Bundle bundle = super.getArguments();
        if (bundle != null && bundle.containsKey("REQUEST_FROM")) {
            return bundle.getString("REQUEST_FROM");
        }
        return null;
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(final boolean leftSlot) {
        return new LocalActionConfigurator(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be an MXStackActivity, or this cast throws.
        this.actionBar = ((MXStackActivity) getActivity()).getActionBarView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        super.setOnSelectionChangedListener(this);

        // If there are selected items, update action bar with upload button
        if (browser != null) {
            // Syncs the button with any selection that exists before the first change callback
            // arrives.
            updateActionButton((List) browser.getSelectedFiles());
        }
    }

    @Override
    public boolean isBackHandled() {
        // Back is handled here only while the picker is not finished, storage is mounted and the
        // browser exists; otherwise, or when navigateUp returns false, this returns false.
        if (!finished && Storage.isMounted() && browser != null) {
            return browser.navigateUp();
        }
        return false;
    }

    @Override
    public void onSelectionChanged(ArrayList<PickedFile> data) {
        updateActionButton(data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            // A tag of any type other than LocalButtonTag makes this cast throw.
            LocalButtonTag tag = (LocalButtonTag) v.getTag();
            if (tag == LocalButtonTag.CANCEL) {
                FragmentActivity activity = getActivity();
                UiUtils.finishStackActivity(activity);
            } else if (tag == LocalButtonTag.UPLOAD) {
                submitSelection();
            }
        }
    }

    private void submitSelection() {
        // Without a browser nothing is posted, but the activity is still finished below.
        if (browser != null) {
            Token token = new Token(166);
            Bundle bundle = new Bundle();
            bundle.putString("REQUEST_FROM", getRequestFrom());
            // Assumes arguments are set; a missing REQUESTER key yields 0.
            bundle.putInt("REQUESTER", getArguments().getInt("REQUESTER"));
            token.setBundle(bundle);
            List files = browser.getSelectedFiles();
            List spareData = new ArrayList();
            // A null selection posts an empty path list.
            if (files != null) {
                for (PickedFile p : (List<PickedFile>) files) {
                    spareData.add(p.path);
                }
            }

            token.setSpare(spareData);
            BusHolder.getInstance().post(token);
        }
        FragmentActivity activity = getActivity();
        UiUtils.finishStackActivity(activity);
    }

    private void updateActionButton(List<PickedFile> files) {
        if (actionBar != null) {
            if (files == null || files.isEmpty()) {
                actionBar.setRightRegularTextWithTag(R.string.Cancel, LocalButtonTag.CANCEL);
            } else {
                actionBar.setRightRegularTextWithTag(R.string.Import, LocalButtonTag.UPLOAD);
            }
        }
    }

}
