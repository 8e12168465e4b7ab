/*
 * Completes a create started by CategorySelectionFragment. When onCategoryCreated runs, it drops
 * the progress HUD, closes the GroupDataSource, selects the new entry through ActionDispatcher and
 * then calls showKeyboard on the fragment. Unlike CreateCategoryCallback, it posts no token and
 * does not check for a phone.
 */
package com.belrazo.binder.category;

import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.board.CategoryEntry;
import com.belrazo.binder.board.GroupDataSource;
import com.belrazo.binder.board.NoOpBinderListener;
import com.belrazo.binder.widget.ProgressHud;

class SelectCategoryCallback extends NoOpBinderListener {
    final CategorySelectionFragment fragment;
    final GroupDataSource request;


    SelectCategoryCallback(CategorySelectionFragment fragment, GroupDataSource request) {
        this.fragment = fragment;
        this.request = request;
    }

    @Override
    public void onCategoryCreated(final CategoryEntry category) {
        ProgressHud.dismissLocked();
        request.close();
        ActionDispatcher.getInstance().selectCategory(category);
        fragment.showKeyboard();
    }
}
