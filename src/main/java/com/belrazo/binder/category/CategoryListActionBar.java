package com.belrazo.binder.category;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

/**
 * Shows the title Categories, the left text Close, which the fragment's onClick handles with
 * hideKeyboard, and the right "+" image, which opens the create dialog.
 */
class CategoryListActionBar implements ActionBarConfigurator {
    final CategoryListFragment fragment;

    CategoryListActionBar(CategoryListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.setTitle(R.string.Categories);
        actionBar.setLeftText(R.string.Close);
        actionBar.setRightImage(android.R.drawable.ic_menu_add);
    }
}
