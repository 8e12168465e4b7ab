/*
 * Holds two lists of dialog fragments for a FragmentManager: executeQueued first dismisses every
 * staged fragment, then shows at most one pending fragment and drops the rest, and clear releases
 * both lists. Instances come only from create.
 */
package com.belrazo.binder;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

public class FragmentQueue {
    private List<DialogFragment> stagedCommands;
    private List<DialogFragment> pendingCommands;

    private FragmentQueue() {
    }

    public static FragmentQueue create() {
        return new FragmentQueue();
    }

    public void executeQueued(FragmentManager fragmentManager) {
        DialogFragment fragment;
        if(this.stagedCommands != null) {
            // Removed from the front one by one, so staged fragments are dismissed in list order,
            // null entries skipped, and the list ends empty.
            while(!this.stagedCommands.isEmpty()) {
                fragment = this.stagedCommands.remove(0);
                if(fragment != null) {
                    fragment.dismissAllowingStateLoss();
                }
            }
        }

        if(this.pendingCommands != null && !this.pendingCommands.isEmpty()) {
            // Only the first pending entry is shown, under the "tag" string from its arguments or
            // a null tag; the clear below discards any others.
            fragment = this.pendingCommands.remove(0);
            String tag = null;
            if(fragment != null) {
                Bundle bundle1 = fragment.getArguments();
                tag = bundle1 != null?bundle1.getString("tag"):null;
                fragment.show(fragmentManager, tag);
            }

            this.pendingCommands.clear();
        }

    }

    public void clear() {
        if(this.stagedCommands != null) {
            this.stagedCommands.clear();
            this.stagedCommands = null;
        }

        if(this.pendingCommands != null) {
            this.pendingCommands.clear();
            this.pendingCommands = null;
        }

    }
}
