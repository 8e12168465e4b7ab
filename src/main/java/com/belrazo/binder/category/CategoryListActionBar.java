package com.belrazo.binder.category;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

/**
 * Shows the title Categories, hides the left button, and sets the right text to Close, which the
 * fragment's onClick handles with hideKeyboard.
 */
class CategoryListActionBar implements ActionBarConfigurator {
    final CategoryListFragment fragment;

    CategoryListActionBar(CategoryListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.setTitle(R.string.Categories);
        actionBar.hideLeft();
        actionBar.setRightRegularText(R.string.Close);
    }
}
