/*
 * Action sheet listener for item actions: the id of a chosen button goes to handleItemAction, and
 * the fragment's menu is shown again whenever the sheet closes, cancelled or not.
 */
package com.belrazo.binder.pageview;

import com.baoyz.actionsheet.ActionSheet;

class ItemMenuActionListener implements ActionSheet.ActionSheetListener {

    final BasePageViewFragment pageFragment;

    ItemMenuActionListener( BasePageViewFragment fragment ) {
        super();
        this.pageFragment = fragment;
    }

    @Override
    public void onDismiss(ActionSheet sheet, boolean cancelled) {
        pageFragment.setMenuVisible( true );
    }

    @Override
    public void onOtherButtonClick(ActionSheet sheet, int itemId) {
        BasePageViewFragment.handleItemAction( pageFragment, itemId );
    }
}
