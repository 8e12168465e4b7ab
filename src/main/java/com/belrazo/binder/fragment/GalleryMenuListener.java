/*
 * Handles picks in the gallery popup opened by AddViewFragment. It first posts a Token of type 160
 * with the fragment's arguments, then reports photo as 12 and video as 13 to the fragment's
 * listener.
 */
package com.belrazo.binder.fragment;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.Token;
import com.belrazo.jhk.R;

class GalleryMenuListener implements PopupMenu.OnMenuItemClickListener{
    final AddViewFragment fragment;
    final View anchor;

    GalleryMenuListener(AddViewFragment addViewFragment, View view) {
        fragment = addViewFragment;
        anchor = view;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Token token = new Token(160);
        token.setBundle(fragment.getArguments());
        BusHolder.getInstance().post(token);
        if (fragment.listener != null) {
            // Any other menu id is reported as 0.
            int token1 =0;
            if (item.getItemId() == R.id.photo){
                token1 = 12;
            }else if (item.getItemId() == R.id.video){
                token1 = 13;
            }
            fragment.listener.onSelected(token1, anchor, fragment.getArguments());
        }
        // Returning false tells the popup that the click was not consumed.
        return false;
    }
}
