/*
 * Configures the action bar for a BizDirectoryFragment, keeping the fragment's title stack and
 * stored bar reference in step with what the bar shows.
 */
package com.belrazo.binder.contacts;

import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.ContactList;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.member.InviteController;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class DirectoryActionBarCallback implements ActionBarConfigurator {
    final BizDirectoryFragment fragment;

    DirectoryActionBarCallback(BizDirectoryFragment bizDirectoryFragment) {
        this.fragment = bizDirectoryFragment;
    }

    @Override
    public void configureActionBar(ActionBarView actionBarView) {
        // The bar is stored on the fragment so the fragment can reach it outside this callback.
        this.fragment.actionBar = actionBarView;
        // On first configuration the stack is empty, so a base title is pushed: the directory name
        // when in a tab, otherwise the current contact's section, or the directory name when there
        // is no current contact. Later calls only show the top of the stack.
        if (this.fragment.titleStack.isEmpty()) {
            if (this.fragment.isInTab) {
                this.fragment.titleStack.push(this.fragment.getLocalizedString(R.string.Business_Directory));
                actionBarView.setTitle(R.string.Business_Directory);
            } else {
                ContactItem contactItem = BinderModel.getInstance().getCurrentContact();
                if (contactItem == null) {
                    this.fragment.titleStack.push(this.fragment.getLocalizedString(R.string.Business_Directory));
                    actionBarView.setTitle(R.string.Business_Directory);
                } else {
                    this.fragment.titleStack.push(contactItem.getSection());
                    actionBarView.setTitle(contactItem.getSection());
                }
            }
        } else {
            actionBarView.setTitle((CharSequence) this.fragment.titleStack.peek());
        }
        actionBarView.setLeftBackText(R.string.Back);
        // The right button is hidden unless the fragment is both in invite mode and in a tab. In
        // that case InviteController gets a flag that is true only for a non-null, non-empty list
        // of the invite type.
        if (!this.fragment.isInviteMode() || !this.fragment.isInTab) {
            actionBarView.hideRight();
            return;
        }
        ContactList contactListByType = ContactListFactory.getContactListByType(this.fragment.getInviteType());
        InviteController.getInstance().setupActionBar(actionBarView, this.fragment.getInviteType(),
                (contactListByType == null || contactListByType.isEmpty()) ? false : true);
    }
}
