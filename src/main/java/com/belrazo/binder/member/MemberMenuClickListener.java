/*
 * Handles choices from the popup that populateMemberMenu fills, acting on the member stored as
 * BinderModel's current board. Item ids are the string resource ids used as titles, so each branch
 * matches on those. Profile opens the profile or team screen, the access items pass the member to
 * the permission methods when the controller can write, Remove asks for confirmation first, and
 * Reinvite shares the binder to the member's email.
 */
package com.belrazo.binder.member;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.jhk.R;

class MemberMenuClickListener implements PopupMenu.OnMenuItemClickListener {
        final BinderMemberFragment fragment;
        MemberMenuClickListener(BinderMemberFragment fragment){
            this.fragment=fragment;
        }
        @Override
        public boolean onMenuItemClick(MenuItem item) {

            Member currentBoardUser = BinderModel.getInstance().getCurrentBoard();
            int resId = item.getItemId();
            if (resId == R.string.Profile) {
                fragment.showProfileOrInvite();
            } else if (R.string.Make_as_Viewer == resId) {
                if (fragment.boardMemberManager.canWrite()) {
                    fragment.getReadPermissionResult(currentBoardUser);
                }
            } else if (R.string.Make_as_Editor == resId) {
                if (fragment.boardMemberManager.canWrite()) {
                    fragment.getReadWritePermissionResult(currentBoardUser);
                }
            } else if (R.string.Remove == resId) {
                if (currentBoardUser != null) {
                    String message = BinderApplicationDelegate.getFormattedString(R.string.Do_you_want_to_stop_sharing_this_binder_with, new Object[]{ContactItem.getUserName(currentBoardUser)});
                    // The removal itself happens in RemoveConfirmListener.onConfirm after the user
                    // confirms.
                    MXAlertDialog.showConfirmDialog(fragment.getActivity(), null, message, R.string.Remove, new RemoveConfirmListener(this));
                }
            } else if (resId == R.string.Reinvite) {
                if (fragment.boardMemberManager != null && currentBoardUser != null) {
                    fragment.boardMemberManager.shareBinder(currentBoardUser.getEmail());
                }
            }

            // Returns false for every item, including those it handled.
            return false;
        }
    }
