/*
 * Handles taps on cells of a BinderCategoryFragment's grid: it reports the tapped board's uid to
 * the registered clip listener and flags the item, so the next bind of that cell resets its count
 * icons.
 */
package com.belrazo.binder.category;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.belrazo.binder.callback.ClipRegistry;

class CategoryItemClickListener implements AdapterView.OnItemClickListener {

    final BinderCategoryFragment owner;

    CategoryItemClickListener(BinderCategoryFragment binderCategoryFragment) {
        owner = binderCategoryFragment;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (owner.adapter != null) {
            ItemStateHolder holder = owner.adapter.getItem(position);

            if (holder != null) {
                if (ClipRegistry.getListener() != null) {
                    Bundle extras = new Bundle();
                    // Target view 2 is sent for a tap on the cell, where onApprove sends 0.
                    extras.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 2);
                    ClipRegistry.getListener().onResult(holder.getBinder().getBoardUid(), extras);
                }

                if (position < owner.adapter.getCount()) {
                    ItemStateHolder inner = holder;
                    // loadValues runs on the holder before it is flagged enabled;
                    // BoardViewHolder.bind reads that flag and clears it.
                    inner.loadValues();
                    owner.adapter.getItem(position).setEnabled(true);
                }
            }
        }
    }
}
