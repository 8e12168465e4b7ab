package com.belrazo.binder.category;

import com.belrazo.binder.board.CategoryEntry;

/**
 * Hands the current category to the category pickers, which are opened without arguments.
 */
public class CategoryHolder {
    private static CategoryHolder instance;

    private CategoryEntry category;

    public static synchronized CategoryHolder getInstance() {
        if (instance == null) {
            instance = new CategoryHolder();
        }
        return instance;
    }

    private CategoryHolder() {
    }

    public CategoryEntry getCategory() {
        return category;
    }

    public void setCategory(CategoryEntry category) {
        this.category = category;
    }
}
