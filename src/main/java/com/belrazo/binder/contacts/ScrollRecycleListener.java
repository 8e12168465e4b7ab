package com.belrazo.binder.contacts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.belrazo.binder.util.ViewRecycler;

/**
 * A contact row scrolled off the list lets go of its avatar images; they are loaded again when the
 * row is bound.
 */
class ScrollRecycleListener implements AbsListView.RecyclerListener {
    final InviteContactsFragment fragment;

    ScrollRecycleListener(InviteContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        clearImages(view);
    }

    private void clearImages(View view) {
        if (view instanceof ImageView) {
            ViewRecycler.clearImage((ImageView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clearImages(group.getChildAt(i));
            }
        }
    }
}
