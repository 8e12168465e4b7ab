/*
 * Runs the member removal when the Remove dialog is confirmed, rereading BinderModel's current
 * board member at confirm time rather than keeping the one named in the dialog.
 */
package com.belrazo.binder.member;

import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.util.MXAlertDialog;

class RemoveConfirmListener implements MXAlertDialog.ConfirmCallback {
         final MemberMenuClickListener menuListener;
         RemoveConfirmListener(MemberMenuClickListener menuListener){
             this.menuListener = menuListener;
         }
         @Override
         public void onConfirm() {
             menuListener.fragment.removeMember(BinderModel.getInstance().getCurrentBoard());
         }

         @Override
         public void onAction() {

         }
     }
