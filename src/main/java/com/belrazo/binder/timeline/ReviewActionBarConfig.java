/*
 * Fills the review screen's action bar with string resources: the title, back text on the left and
 * bold Create text on the right. Each call writes the same three labels.
 */
package com.belrazo.binder.timeline;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class ReviewActionBarConfig implements ActionBarConfigurator {
    final ReviewFragment reviewFragment;

    ReviewActionBarConfig(ReviewFragment reviewFragment) {
        this.reviewFragment = reviewFragment;
    }

    @Override
    public void configureActionBar(ActionBarView actionBarView) {
        actionBarView.setTitle(R.string.Review);
        actionBarView.setLeftBackText(R.string.Back);
        actionBarView.setRightBoldText(R.string.Create);
    }
}
