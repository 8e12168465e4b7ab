/*
 * Sets up the member screen's action bar from the fragment's binder: a title from BinderUtils when
 * the binder is non-null, the left control hidden, and Done as the right text.
 */
package com.belrazo.binder.member;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

 class MemberActionBarCallback implements ActionBarConfigurator {
       final  BinderMemberFragment fragment;
     MemberActionBarCallback(BinderMemberFragment fragment){
        this.fragment=fragment;
    }

         @Override
         public void configureActionBar(ActionBarView actionBar) {
             if (fragment.binder != null) {
                 actionBar.setTitle(BinderUtils.getBoardTitle(fragment.binder));
             }
             actionBar.hideLeft();
             actionBar.setRightRegularText(R.string.Done);
         }

     }
