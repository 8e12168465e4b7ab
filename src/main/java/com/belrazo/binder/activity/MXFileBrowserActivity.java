/*
 * Stack activity whose back key walks folders first. With more than one back-stack entry, a file
 * browser that has a parent folder goes up one folder, an agent view handles the key itself, and
 * anything else is popped. At one entry or fewer the activity finishes. This replaces
 * MXStackActivity's back handling, so BackPressHandler is not consulted here.
 */
package com.belrazo.binder.activity;

import android.support.v4.app.Fragment;

import com.belrazo.binder.apps.agent.AgentView;
import com.belrazo.binder.fragment.FileBrowserFragment;
import com.belrazo.binder.util.AndroidUtils;

public class MXFileBrowserActivity extends MXStackActivity {

    @Override
    public void onBackPressed() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count > 1) {
            Fragment fragment = getTopFragment();
            // A FileBrowserFragment with no parent folder falls through to popFragment.
            if (fragment instanceof FileBrowserFragment && ((FileBrowserFragment) fragment).hasParentFolder()) {
                ((FileBrowserFragment) fragment).popFolder();
            } else if (fragment instanceof AgentView) {
                // up one folder of the computer; at its drive, back to the computer list
                ((AgentView) fragment).onBackPressed();
            } else {
                popFragment();
            }
        } else {
            finish();
            if (AndroidUtils.isTablet(this)) {
                super.overridePendingTransition(0, 0); // disable finish activity animation on tablet
            }
        }
    }
}
