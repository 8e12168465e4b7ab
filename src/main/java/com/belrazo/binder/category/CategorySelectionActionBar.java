package com.belrazo.binder.category;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

/**
 * Shows the title Categories, a Back text on the left that the fragment handles with showKeyboard,
 * and the right "+" image, which opens the create dialog.
 */
class CategorySelectionActionBar
        implements ActionBarConfigurator {
    final CategorySelectionFragment fragment;

    CategorySelectionActionBar(CategorySelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.setTitle(R.string.Categories);
        actionBar.setLeftBackText(R.string.Back);
        actionBar.setRightImage(android.R.drawable.ic_menu_add);
    }
}
