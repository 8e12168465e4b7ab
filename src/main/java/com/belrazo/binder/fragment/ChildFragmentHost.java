/*
 * On every resume, dismisses each fragment in its child list and then shows at most one pending
 * dialog fragment before calling super; onDestroy empties and drops both lists.
 */
package com.belrazo.binder.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.List;

/**
 * Parent for embedded fragments(childs).
 * It can manage a collection of childs and stacks execution of them.
 */
public class ChildFragmentHost extends BaseDialogFragment {
    private List<DialogFragment> childFragments;
    private List<DialogFragment> pendingFragments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        if (childFragments != null) {
            // Removing from the front until the list is empty dismisses each child once; null
            // entries are skipped, and dismissal allows state loss.
            while (!childFragments.isEmpty()) {
                DialogFragment child = childFragments.remove(0);
                if (child != null) {
                    child.dismissAllowingStateLoss();
                }
            }
        }
        if ((pendingFragments != null) && (!pendingFragments.isEmpty())) {
            DialogFragment fragment = pendingFragments.remove(0);
            if (fragment != null) {
                fragment.show(getFragmentManager(), null);
            }
            // Only the first pending fragment is shown. Example: pending [A, B, C] shows A and
            // discards B and C.
            pendingFragments.clear();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // With the lists nulled, any later onResume skips both blocks.
        if (childFragments != null) {
            childFragments.clear();
            childFragments = null;
        }
        if (pendingFragments != null) {
            pendingFragments.clear();
            pendingFragments = null;
        }
        super.onDestroy();
    }
}
