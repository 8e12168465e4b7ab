/*
 * Done handler for the new-folder dialog: it hides the keyboard, then asks the fragment's
 * BinderSession to add a folder with the typed name under FileSelectionManager's current parent.
 * The loading HUD it shows stays up until the fragment's onFolderCreated dismisses it and opens
 * the new folder.
 */
package com.belrazo.binder.filedialog;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.belrazo.binder.board.PageNode;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ProgressHud;

class FolderNameClickListener implements DialogInterface.OnClickListener {
    final SelectFolderFragment fragment;
    final EditText nameInput;

    FolderNameClickListener(SelectFolderFragment fragment, EditText input) {
        this.fragment = fragment;
        this.nameInput = input;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        UiUtils.hideSoftKeyboard(fragment.getActivity(), nameInput);
        String folderName = this.nameInput.getText().toString();
        // An empty name or a missing folder model sends no request and shows no loading HUD.
        if (fragment.folderModel != null && !TextUtils.isEmpty(folderName)) {
            ProgressHud.showLoading(fragment.getActivity());
            // This is the folder that loadFolder last showed, or null at the top level.
            PageNode parent = FileSelectionManager.getInstance().getCurrentParent();
            fragment.folderModel.addByName(folderName, parent);
        }
    }
}
