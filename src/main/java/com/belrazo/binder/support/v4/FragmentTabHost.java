package com.belrazo.binder.support.v4;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;

/**
 * The support library's tab host, which also hands out the fragment that stands behind a tab:
 * each tab's fragment is added under the tab's tag.
 */
public class FragmentTabHost extends android.support.v4.app.FragmentTabHost {

    private FragmentManager fragmentManager;

    public FragmentTabHost(Context context) {
        super(context);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setup(Context context, FragmentManager manager) {
        super.setup(context, manager);
        this.fragmentManager = manager;
    }

    @Override
    public void setup(Context context, FragmentManager manager, int containerId) {
        super.setup(context, manager, containerId);
        this.fragmentManager = manager;
    }

    /** The fragment shown for the tab with this tag, or null while that tab has never been opened. */
    public Fragment getFragment(String tag) {
        if (fragmentManager == null || tag == null) {
            return null;
        }
        return fragmentManager.findFragmentByTag(tag);
    }
}
