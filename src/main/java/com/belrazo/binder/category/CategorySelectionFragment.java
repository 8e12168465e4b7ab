/*
 * Reuses the category list to pick a category rather than manage categories. It lists only entries
 * that are neither selected nor expanded and offers no long-press menu. On a tap or a finished
 * create, it selects the entry through ActionDispatcher and calls showKeyboard. The Back text also
 * calls showKeyboard, while the "+" image still reaches the create dialog through the parent's
 * onClick.
 */
package com.belrazo.binder.category;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.board.CategoryEntry;
import com.belrazo.binder.board.GroupDataSource;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

public class CategorySelectionFragment extends CategoryListFragment {


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // registerForContextMenu in the parent put a listener on the list. Clearing it stops long
        // presses from opening the delete and rename menu.
        this.listView.setOnCreateContextMenuListener(null);
    }

    @Override
    protected void initAdapter() {
        // Passing true drops selected and expanded entries, so only entries of kind 2 or 3 can be
        // picked.
        adapter = new CategoryFilterAdapter(getActivity(), true);
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean forceCreate) {
        return new CategorySelectionActionBar(this);
    }


    @Override
    @com.squareup.otto.Subscribe
    public void processEvent(Token token) {

        // Same handling as the parent: only type 142 reloads the list.
        switch (token.getType()) {

            case 142:
                refreshList();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // Only the left text differs from the parent; the right text and the right image fall
        // through to CategoryListFragment.onClick.
        if (R.id.btn_left_text == viewId) {
            this.showKeyboard();
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void createCategory(String name) {
        if (!TextUtils.isEmpty(name)) {
            ProgressHud.showMessage(getActivity(), BinderApplicationDelegate.getString(R.string.Create_Category));
            GroupDataSource dataSource = BinderApplicationDelegate.getSession().getGroupDataSource();
            // SelectCategoryCallback selects the new entry instead of posting a type 134 token.
            dataSource.setListener(new SelectCategoryCallback(this, dataSource));
            dataSource.createCategory(name);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            final int position, long id) {
        // The fragment is popped first; then the entry is selected and announced with a type 141
        // token that carries it.
        this.showKeyboard();
        if (adapter != null) {
            CategoryEntry category = adapter.getItem(position);
            ActionDispatcher.getInstance().selectCategory(category);
            Token token = new Token(141);
            token.setSpare(category);
            BusHolder.getInstance().post(token);
        }
    }


}
