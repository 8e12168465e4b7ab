/*
 * Generic list browser over a stack of per-folder Result adapters. openFolder pushes a new adapter
 * from createAdapter and shows it, and popFolder drops the top and returns to the adapter below,
 * or pops the whole fragment when none is left. The list uses multiple choice; after check
 * changes, the right action bar button switches between Cancel and Import depending on whether any
 * items remain checked, and Import hands the checked items to loadItems. The action bar comes from
 * the MXStackActivity host in onViewCreated, and button taps reach onClick, which acts on the
 * button's tag.
 */
package com.belrazo.binder.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.adapter.Result;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Interface to browse folders and files.
 * <p/>
 * Derived class need to implement following methods : <code>createAdapter</code>, <code>loadItems</code>,
 * <code>isFormatSupported</code>, <code>isSizeExceeded</code>, <code>reloadItems</code>, <code>onFileSelected</code>,
 * <code>onSignOut</code>, <code>isFolder</code>.
 *
 * @param <T> Template for Node type.
 */
public abstract class FileBrowserFragment<T> extends ChildFragmentHost implements View.OnClickListener, ActionBarProvider {
    /**
     * Null before onViewCreated; every use except setupActionBar checks for null first.
     */
    private ActionBarView actionBar;
    /**
     * The top of the stack is the folder on screen, and an empty stack means root. It is set to
     * null in onDestroy, after which isAtRoot is true and openFolder and popFolder do nothing.
     */
    private Stack<Result<T>> folderStack = new Stack<Result<T>>();
    /**
     * The same object as the stack top after openFolder or popFolder; replaceItems writes into it.
     */
    protected Result<T> itemAdapter;

    /**
     * The last non-folder item clicked; openFolder hands it to each new adapter as its selection.
     */
    protected T selectedItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_file_browser, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requires the host to be an MXStackActivity; with any other activity this cast throws.
        this.actionBar = ((MXStackActivity) getActivity()).getActionBarView();

        // Selected items can be check or uncheck.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Loading starts only after the choice mode is set, so the items the subclass loads are
        // checkable.
        reloadItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume, which has already dismissed child fragments, so the hook and
        // the right button reflect the current checks.
        onSelectionChanged();
        updateActionButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (folderStack != null) {
            folderStack.clear();
            folderStack = null;
        }
        itemAdapter = null;
    }

    private void updateNavigation() {
        if (actionBar != null) {
            // At root the left button is hidden. With one or more folders open, a Back button
            // tagged BACK appears, which onClick turns into popFolder.
            if (isAtRoot()) {
                actionBar.hideLeft();
            } else {
                actionBar.setLeftBackTextWithTag(NavButtonTag.BACK, R.string.Back);
            }
        }
    }

    /**
     * Tags on the left button that tell onClick which action to run.
     */
    private enum NavButtonTag {
        BACK,
        SIGN_OUT,
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(final boolean leftSlot) {
        return new FileBrowserActionConfigurator(this);
    }

    private enum RightButtonTag {
        CANCEL,
        UPLOAD,
    }

    @Override
    public void onClick(View v) {
        // The buttons are told apart by view id, and the tag, cast to the matching enum, picks the
        // action; a tag of any other type makes the cast throw.
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            NavButtonTag tag = (NavButtonTag) v.getTag();
            if (tag == NavButtonTag.SIGN_OUT) {
                onSignOut();
            } else if (tag == NavButtonTag.BACK) {
                popFolder();
            }
        } else if (id == R.id.btn_right_text) {
            RightButtonTag tag = (RightButtonTag) v.getTag();
            if (tag == RightButtonTag.CANCEL) {
                FragmentActivity activity = getActivity();
                // Cancel ends the host activity with RESULT_CANCELED and no data.
                UiUtils.setResultAndFinish(activity, android.app.Activity.RESULT_CANCELED, null);
            } else if (tag == RightButtonTag.UPLOAD) {
                // Import passes the currently checked items, as collected by getSelectedItems, to
                // the subclass.
                loadItems(getSelectedItems());
            }
        }
    }

    /**
     * Callback when a item is clicked in the list view. At root the items are reloaded. Items for
     * which <code>isFolder</code> holds are checked against format and size limits, any other item
     * is remembered as selected and passed to <code>onFileSelected</code>.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if (isAtRoot()) {
            reloadItems();
        } else {
            if (itemAdapter != null) {
                // The item comes from the list's own adapter, which is the stack top set by
                // openFolder or popFolder.
                Object item = l.getAdapter().getItem(position);
                if (isFolder((T) item)) {
                    if (isFormatSupported((T) item)) {
                        if (isSizeExceeded((T) item)) {
                            // Unchecks the row again, so a rejected item never counts toward
                            // getSelectedItems or the Import button.
                            l.setItemChecked(position, false);
                            // Limit the file size for upload.
                            UiUtils.showToast(getActivity(), getString(R.string.You_have_exceeded_the_limit_on_file_size));
                        } else {
                            updateActionButton();
                        }
                    } else {
                        l.setItemChecked(position, false);
                        UiUtils.showToast(getActivity(), getString(R.string.This_file_format_is_not_currently_supported));
                    }
                } else {
                    // Remembered so that a folder opened later starts with this item selected.
                    selectedItem = (T) item;
                    onFileSelected((T) item);
                }
            }
        }
        // Runs after every click, including clicks at root.
        updateNavigation();
        onSelectionChanged();
    }

    protected void replaceItems(List<T> folders) {
        if (itemAdapter != null) {
            // Clears before setting so the folder shows only the new list; the right button is
            // then recomputed from the list's checked positions.
            itemAdapter.clear();
            itemAdapter.setItems(folders);
            updateActionButton();
        }
    }

    /**
     * Open an sub folder for a given name. This method will create an adapter for folder,
     * update action bar and list view accordingly.
     *
     * @param name Title for folder and action bar.
     */
    protected void openFolder(String name) {
        // An empty or null name, or a destroyed fragment, leaves everything unchanged.
        if (!TextUtils.isEmpty(name) && folderStack != null) {
            if (actionBar != null) {
                actionBar.setTitle(name);
                // A newly opened folder starts with Cancel; the button becomes Import only once
                // updateActionButton finds checked items.
                actionBar.setRightRegularTextWithTag(R.string.Cancel, RightButtonTag.CANCEL);
            }
            itemAdapter = createAdapter(name);
            itemAdapter.setSelected(selectedItem);
            folderStack.push(itemAdapter);
            getListView().setAdapter(itemAdapter);
        }
    }

    /**
     * Navigate to parent folder by poping current folder out. If the last folder
     * is poped, folder stack will be empty, close this fragment.
     */
    public void popFolder() {
        // Example: the stack [A, B] pops B and shows A's adapter with the title A. The stack [A]
        // pops A and, now empty, pops this fragment through UiUtils, as an already empty stack
        // also does.
        if (folderStack != null) {
            if (actionBar != null) {
                actionBar.setRightRegularTextWithTag(R.string.Cancel, RightButtonTag.CANCEL);
            }

            // Pop current folder if necessary.
            if (folderStack.isEmpty()) {
                FragmentActivity activity = getActivity();
                UiUtils.popFragment(activity);
            } else {
                folderStack.pop();
                if (!folderStack.isEmpty()) {
                    // Called before itemAdapter moves to the new top; it depends only on the stack
                    // size, which is already updated.
                    updateNavigation();
                    onSelectionChanged();
                    itemAdapter = folderStack.peek();
                    super.getListView().setAdapter(itemAdapter);
                    if (actionBar != null) {
                        actionBar.setTitle(itemAdapter.getTitle());
                    }
                } else {
                    FragmentActivity activity = getActivity();
                    UiUtils.popFragment(activity);
                }
            }
        }
    }

    private SparseBooleanArray getCheckedPositions() {
        // With no list view there is nothing checked, so an empty array is returned.
        if (getListView() == null) {
            return new SparseBooleanArray();
        }
        return getListView().getCheckedItemPositions();
    }

    protected List<T> getSelectedItems() {
        List<T> services = new ArrayList<T>();
        SparseBooleanArray positions = getCheckedPositions();
        if (positions == null || positions.size() == 0) {
            return services;
        }
        if (itemAdapter == null) {
            return services;
        }
        // Only entries whose value is true count, and positions at or past the adapter's count are
        // skipped. Example: checks {0: true, 2: false, 5: true} over 4 items yield just item 0.
        for (int i = 0; i < positions.size(); ++i) {
            if (positions.valueAt(i)) {
                int position = positions.keyAt(i);
                if (position < getListView().getAdapter().getCount()) {
                    T item = (T) getListView().getAdapter().getItem(position);
                    services.add(item);
                }
            }
        }
        return services;
    }

    /**
     * Update to change label of import/cancel button based on whether there are selected
     * file(s)/folder(s). It should be invoked after any check/uncheck operation for list items or
     * checked items are updated.
     */
    void updateActionButton() {
        // Package-private so that FileBrowserActionConfigurator can call it.
        List<T> items = getSelectedItems();
        if (actionBar != null) {
            if (items == null || items.isEmpty()) {
                actionBar.setRightRegularTextWithTag(R.string.Cancel, RightButtonTag.CANCEL);
            } else {
                actionBar.setRightRegularTextWithTag(R.string.Import, RightButtonTag.UPLOAD);
            }
        }
    }

    /**
     * Empty hook, run after list clicks, on resume and when popFolder returns to a folder;
     * subclasses override it to react to selection changes.
     */
    protected void onSelectionChanged() {

    }

    protected boolean isAtRoot() {
        // A null stack, which happens after onDestroy, also counts as root.
        return (folderStack == null) ? true : folderStack.isEmpty();
    }

    public boolean hasParentFolder() {
        // True only with two or more folders open, that is, when there is a folder to go back to
        // inside the browser.
        return folderStack != null && folderStack.size() > 1;
    }

    protected void setupActionBar(final boolean leftSlot) {
        // Unlike updateNavigation, this shows Back only with two or more folders; with fewer,
        // leftSlot chooses between a sign-out button and no left button.
        if (folderStack != null && folderStack.size() >= 2) {
            actionBar.setLeftBackTextWithTag(NavButtonTag.BACK, R.string.Back);
        } else if (leftSlot) {
            actionBar.setLeftTextWithTag(getSignOutTitle(), NavButtonTag.SIGN_OUT);
        } else {
            actionBar.hideLeft();
        }
    }

    /**
     * Subclasses may override this to give the sign-out button a different label.
     */
    protected int getSignOutTitle() {
        return R.string.Sign_Out;
    }

    /**
     * True sends the clicked row through the format and size checks in onListItemClick; false
     * treats it as the chosen file.
     */
    protected abstract boolean isFolder(T item);

    protected abstract void onSignOut();

    protected abstract void onFileSelected(T item);

    protected abstract void reloadItems();

    protected abstract boolean isSizeExceeded(T item);

    protected abstract boolean isFormatSupported(T item);

    /**
     * Receives the checked items when Import is tapped.
     */
    protected abstract void loadItems(List<T> items);

    @Override
    public ListView getListView() {
        return super.getListView();
    }

    /**
     * Called by openFolder with the folder name; the result becomes itemAdapter and the stack top,
     * and its getTitle is shown when popFolder returns to it.
     */
    protected abstract Result<T> createAdapter(String name);
}
