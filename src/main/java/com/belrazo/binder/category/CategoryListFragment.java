/*
 * Shows every category in a list. A tap picks one, a long press offers delete or rename, and the
 * action bar's "+" creates a new one. onCreate builds the adapter and registers on the bus,
 * onViewCreated attaches that adapter to the list, and onDestroy unregisters; a bus token of type
 * 142 reloads the list. Picking or creating a category ends the same way, by posting a type 134
 * token that carries the entry. The dialogs pass their input to small listener classes that call
 * back into renameCategory, createCategory or ActionDispatcher.
 */
package com.belrazo.binder.category;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.board.CategoryEntry;
import com.belrazo.binder.board.GroupDataSource;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.PendingTaskFragment;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

public class CategoryListFragment extends PendingTaskFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, ActionBarProvider {
    protected ListView listView;
    protected CategoryFilterAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter must exist before onViewCreated sets it on the list; the fragment lifecycle
        // ensures this by calling onCreate first.
        initAdapter();
        // Paired with the unregister in onDestroy, so bus events reach this fragment only between
        // the two calls.
        BusHolder.getInstance().register(this);

    }

    /**
     * Subclasses override this to build the adapter with a different filter. The base passes
     * false, which keeps every category.
     */
    protected void initAdapter() {
        adapter = new CategoryFilterAdapter(getActivity(), false);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusHolder.getInstance().unregister(this);

    }

    @com.squareup.otto.Subscribe
    public void processEvent(Token token) {

        // Any token type other than 142 is ignored.
        switch (token.getType()) {

            case 142:
                refreshList();
                break;

            default:
                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Posts nothing if the row has no entry. hideKeyboard, which finishes the stack activity,
        // runs before the post.
        if (adapter != null) {
            CategoryEntry category = adapter.getItem(position);
            if (category != null) {
                this.hideKeyboard();
                // Type 134 carries the chosen entry as its spare. It is the same token
                // CreateCategoryCallback posts after a create.
                Token token = new Token(134);
                token.setSpare(category);
                BusHolder.getInstance().post(token);
            }
        }
    }

    protected void renameCategory(String name, long categoryId) {
        // Null or empty text is dropped without a call, so a blank rename leaves the category
        // unchanged.
        if (!TextUtils.isEmpty(name)) {
            ActionDispatcher.getInstance().rename(categoryId, name);
        }
    }

    protected void createCategory(String name) {
        if (!TextUtils.isEmpty(name)) {
            // The progress HUD stays up until CreateCategoryCallback dismisses it in
            // onCategoryCreated.
            ProgressHud.showMessage(getActivity(), BinderApplicationDelegate.getString(R.string.Create_Category));
            GroupDataSource dataSource = BinderApplicationDelegate.getSession().getGroupDataSource();
            // The listener must be set before createCategory so the result reaches the callback,
            // which also closes this data source.
            dataSource.setListener(new CreateCategoryCallback(this, dataSource));
            dataSource.createCategory(name);
        }

    }

    protected void refreshList() {
        adapter.refresh();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_categories, container, false);
        return contentView;

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.listView = (ListView) view.findViewById(R.id.tableView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        // From here on, long presses on the list build the menu in onCreateContextMenu.
        registerForContextMenu(listView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Item ids 0 and 1 are the values onContextItemSelected switches on.
        menu.add(0, 0, 0, R.string.Delete);
        menu.add(0, 1, 0, R.string.Rename);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info's position is used directly as the adapter position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case 0:
                if (adapter != null) {
                    confirmDelete(adapter.getItem(info.position));
                }
                break;
            case 1:
                if (adapter != null) {
                    showRenameDialog(adapter.getItem(info.position));
                }
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean forceCreate) {
        return new CategoryListActionBar(this);

    }

    /**
     * Calls finishStackActivity on the host activity. The action bar's left and right text, a row
     * tap and, on phones, CreateCategoryCallback all come through here.
     */
    protected void hideKeyboard() {
        UiUtils.finishStackActivity(getActivity());
    }


    /**
     * Pops the current fragment from the host activity. CategorySelectionFragment and
     * SelectCategoryCallback call this after a choice or a create.
     */
    protected void showKeyboard() {
        UiUtils.popFragment(getActivity());
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // Ids match the action bar's buttons; any other view id does nothing.
        if (R.id.btn_left_text == viewId) {
            this.hideKeyboard();
        } else if (R.id.btn_right_text == viewId) {
            this.hideKeyboard();
        } else if (R.id.btn_right_image == viewId) {
            this.showCreateDialog();
        }
    }


    private void showRenameDialog(final CategoryEntry category) {

        // Null, empty or selected entries get no dialog, so they cannot be renamed from the menu.
        if (category == null || category.isEmpty() || category.isSelected()) {
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.Rename_Category);

        LayoutInflater factory = this.getActivity().getLayoutInflater();
        final View viewGroup = factory.inflate(R.layout.dialog_with_edit, null);

        final EditText text = (EditText) viewGroup.findViewById(R.id.editText);
        text.setText(category.getCategoryName());
        // The old name starts out selected, so typing replaces it.
        text.selectAll();

        alert.setView(viewGroup);
        // Both buttons hide the keyboard for this EditText; only Rename passes the text on.
        alert.setPositiveButton(R.string.Rename, new RenameConfirmListener(this, text, category));

        alert.setNegativeButton(R.string.Cancel, new RenameCancelListener(this, text));

        AlertDialog dialog = alert.create();
        Window window = dialog.getWindow();
        // Requests the soft keyboard as soon as the dialog shows, so typing can start at once.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    private void confirmDelete(final CategoryEntry category) {
        // The same entries that cannot be renamed are also kept from deletion.
        if (category == null || category.isEmpty() || category.isSelected()) {
            return;
        }
        // The category name fills the Delete_category format string.
        final String msg = getString(R.string.Delete_category, category.getCategoryName());
        MXAlertDialog.showConfirmDialog(getActivity(),
                getString(R.string.Category),
                msg,
                R.string.Delete,
                new DeleteConfirmCallback(this, category));
    }

    private void showCreateDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.Category_Name);

        LayoutInflater factory = this.getActivity().getLayoutInflater();
        final View viewGroup = factory.inflate(R.layout.dialog_with_edit, null);

        final EditText text = (EditText) viewGroup.findViewById(R.id.editText);

        alert.setView(viewGroup);
        // Create passes the typed text to createCategory through virtual dispatch, so a subclass's
        // override is the one that runs.
        alert.setPositiveButton(R.string.Create, new CreateConfirmListener(this, text));

        alert.setNegativeButton(R.string.Cancel, new CreateCancelListener(this, text));

        AlertDialog dialog = alert.create();
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

}
