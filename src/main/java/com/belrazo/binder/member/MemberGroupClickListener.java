/*
 * Forwards clicks on member views in the fragment's group layout to onMemberItemClick, which reads
 * the view's tag.
 */
package com.belrazo.binder.member;

import android.view.View;

class MemberGroupClickListener implements View.OnClickListener {
        final BinderMemberFragment fragment;
         MemberGroupClickListener(BinderMemberFragment fragment){
            this.fragment = fragment;
             }

        @Override
        public void onClick(View view) {
            fragment.onMemberItemClick(view);
        }
    }
