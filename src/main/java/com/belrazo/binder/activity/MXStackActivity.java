/*
 * Concrete fragment-stack screen. onCreate inflates a full-screen or dialog-style layout, binds
 * the action bar and view stub, and pushes a primary fragment named in the launching Intent. On
 * every resume and every back-stack change, the top fragment reconfigures the action bar. The back
 * key goes to a BackPressHandler top fragment first, then pops one entry or finishes at the root.
 */
package com.belrazo.binder.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.ViewStub;

import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

public class MXStackActivity extends DialogStackActivity {
    private static final String TAG = MXStackActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setFinishOnTouchOutside(false); // disable finish on touch outside

        // Example: a portrait tablet with isDialogLayout false gets activity_stack_dialog, and the
        // same tablet in landscape gets activity_stack.
        if (isDialogLayout() || AndroidUtils.isPhone(this) || AndroidUtils.isLandscape(this)) {
            contentView = super.getLayoutInflater().inflate(R.layout.activity_stack, null);
        } else if (AndroidUtils.isTablet(this)) {
            contentView = super.getLayoutInflater().inflate(R.layout.activity_stack_dialog, null);
        }

        super.setContentView(contentView);

        actionBar = (ActionBarView) super.findViewById(R.id.action_bar);
        viewStub = (ViewStub) super.findViewById(R.id.view_stub);

        // Given savedInstanceState, the primary fragment is added only on a fresh start; after
        // recreation the fragment manager restores the stack.
        addPrimaryFragment(savedInstanceState);

        // Phones are fixed to portrait unless a subclass makes isRotationAllowed return true;
        // tablets are left alone.
        if (AndroidUtils.isPhone(this) && !isRotationAllowed()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    protected Fragment getTopFragment() {
        return getStackFragment(R.id.layout_stack);
    }

    public void popToRoot() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        // Pops count - 1 entries and leaves the first one: with 4 entries popFragment runs 3
        // times. The pops are queued, so the stack shrinks only after they run.
        if (count > 1) {
            for (int i = 1; i < count; i++) {
                popFragment();
            }
        }
    }

    protected boolean isDialogLayout() {
        return false;
    }

    protected boolean isRotationAllowed() {
        return false;
    }

    protected void addPrimaryFragment(Bundle args) {
        if (args == null) {
            Intent intent = super.getIntent();
            if (intent != null) {
                String fragmentClazz = intent.getStringExtra("primary_fragment_clazz");
                Bundle fragmentArgs = intent.getBundleExtra("primary_fragment_args");
                String fragmentTag = intent.getStringExtra("primary_fragment_tag");
                // Nothing is pushed when primary_fragment_clazz is missing or empty, which leaves
                // an empty stack. The args and tag may be null.
                if (!TextUtils.isEmpty(fragmentClazz)) {
                    Fragment fragment = Fragment.instantiate(this, fragmentClazz, fragmentArgs);
                    super.pushFragment(fragment, fragmentTag);
                }
            }
        }
    }

    public ActionBarView getActionBarView() {
        return actionBar;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both resume and onStackChanged below go through updateActionBar, so the top fragment
        // configures the action bar in either case.
        super.updateActionBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (contentView != null) {
            // Hides the keyboard from the whole content view on each pause.
            AndroidUtils.hideSoftInput(this, contentView);
        }
    }

    @Override
    protected void onStackChanged() {
        super.updateActionBar();
    }

    @Override
    public void onBackPressed() {

        Fragment fragment = getTopFragment();
        boolean backHandled = false;
        // A top fragment implementing BackPressHandler gets the key first; if it returns true,
        // nothing is popped or finished.
        if (fragment instanceof BackPressHandler) {
            BackPressHandler handler = (BackPressHandler) fragment;
            backHandled = handler.isBackHandled();
        }
        if (!backHandled) {
            FragmentManager manager = super.getSupportFragmentManager();
            if (manager != null) {
                int count = manager.getBackStackEntryCount();
                if (count > 1) {
                    // The pop runs immediately, so the stack change and updateActionBar happen
                    // before onBackPressed returns.
                    manager.popBackStackImmediate();
                } else {
                    // At the root, with one entry or none, back finishes the activity; on tablets
                    // the exit animation is turned off.
                    super.finish();
                    if (AndroidUtils.isTablet(this)) {
                        super.overridePendingTransition(0, 0); // disable finish activity animation on tablet
                    }
                }
            }
        }
    }
}
