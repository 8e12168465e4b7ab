/*
 * Completes a category create started by CategoryListFragment. When onCategoryCreated runs, it
 * drops the progress HUD, calls hideKeyboard on the fragment on phones, closes the GroupDataSource
 * and posts a type 134 token carrying the new entry. Other listener callbacks keep
 * NoOpBinderListener's behavior.
 */
package com.belrazo.binder.category;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.board.CategoryEntry;
import com.belrazo.binder.board.GroupDataSource;
import com.belrazo.binder.board.NoOpBinderListener;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.widget.ProgressHud;

class CreateCategoryCallback extends NoOpBinderListener {
    final CategoryListFragment fragment;
    final GroupDataSource request;

    CreateCategoryCallback(CategoryListFragment fragment, GroupDataSource request) {
        this.fragment = fragment;
        this.request = request;
    }

    @Override
    public void onCategoryCreated(final CategoryEntry category) {
        ProgressHud.dismissLocked();
        if (AndroidUtils.isPhone(BinderApplicationDelegate.getContext()))
            fragment.hideKeyboard();
        request.close();

        Token token = new Token(134);
        token.setSpare(category);
        BusHolder.getInstance().post(token);
    }

}
