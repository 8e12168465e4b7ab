/*
 * Dialog that hosts its own back stack of child fragments in the layout_stack container and keeps
 * an ActionBarView in step with the top fragment. The root fragment is passed to setTopFragment
 * before onCreate, which pushes it; later fragments go through push or pushWithTag. Each back
 * stack change and each resume re-reads the top fragment, which may install its click listener and
 * action bar configuration. Activity results are forwarded to the fragment of the top back stack
 * entry.
 */
package com.belrazo.binder.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.TextMetrics;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

public class FragmentStackDialog extends DialogFragment implements FragmentManager.OnBackStackChangedListener {
    private Fragment topFragment;
    private ActionBarView actionBar;
    private View stackView;

    /**
     * Must run before onCreate for the fragment to be pushed; isOnTop is written into the
     * fragment's own arguments, and a Bundle is created if it has none.
     */
    public void setTopFragment(Fragment fragment) {
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
            fragment.setArguments(args);
        }
        args.putBoolean("isOnTop", true);
        topFragment = fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getChildFragmentManager().addOnBackStackChangedListener((FragmentManager.OnBackStackChangedListener) this);

        if (AndroidUtils.isTablet(this.getActivity())) {
            super.setStyle(DialogFragment.STYLE_NO_TITLE,
                    R.style.MXAnimationDialog);
        }
        // Only on a fresh start: after a restore the child fragment manager brings back its own
        // back stack, so pushing here would duplicate the root. The root is tagged with its simple
        // class name so it can be found by tag later.
        if (savedInstanceState == null && topFragment != null) {
            pushWithTag(topFragment, topFragment.getClass().getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        stackView = inflater.inflate(R.layout.fragment_stack, container, false);
        return stackView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            TextMetrics mtextMetrics= getDialogSize();
            getDialog().getWindow().setLayout((int) mtextMetrics.width, (int) mtextMetrics.height);
        }

    }

    public TextMetrics getDialogSize() {
        TextMetrics textMetrics = UiUtils.getScreenSize((Context) getActivity());
        // Width is four fifths of the shorter screen side and height a quarter more: on a
        // 1080x1920 portrait screen, size = 864 and height = 864 + 216 = 1080. In landscape the
        // height becomes the shorter side minus twice dpToPx(25).
        int minSide = (int) Math.min(textMetrics.width, textMetrics.height);
        int size = minSide * 4 / 5;
        int height = size + size / 4;
        if (AndroidUtils.isLandscape(getActivity())) {
            height = minSide - UiUtils.dpToPx(getActivity(), 25.0F) * 2;
        }

        return new TextMetrics(size, height);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        actionBar = (ActionBarView) view.findViewById(R.id.action_bar);
    }

    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        forwardActivityResult(requestCode, resultCode, data);
    }

    protected void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        FragmentManager fragmentManager = getChildFragmentManager();
        // The top entry sits at index count - 1; its fragment is found by the entry's name, which
        // addToStack sets to the same tag passed to add.
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            fragmentManager.getBackStackEntryAt(count - 1).getId();
            count--;

            // then we can find top fragment and pass result to it
            FragmentManager.BackStackEntry topBackEntry = fragmentManager.getBackStackEntryAt(count);
            Fragment topFragment = fragmentManager.findFragmentByTag(topBackEntry.getName());
            if (topFragment != null) {
                topFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshActionBar();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView(); // call our super
        AndroidUtils.recycleView(stackView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getChildFragmentManager().removeOnBackStackChangedListener(this);
    }

    public void push(Fragment fragment) {
        pushWithTag(fragment, null);
    }

    public void pushWithTag(Fragment fragment, String tag) {
        addToStack(fragment, tag, false);
    }

    private void addToStack(Fragment fragment, String tag, boolean ignoreCommitError) {
        if (fragment != null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.layout_stack, fragment, tag);
            // Transition 0 means no animation. commitAllowingStateLoss is used only when
            // ignoreCommitError is set; plain commit throws if the state has already been saved.
            ft.setTransition(0);
            ft.addToBackStack(tag);
            if (ignoreCommitError) {
                ft.commitAllowingStateLoss();
            } else {
                ft.commit();
            }
        }
    }

    @Override
    public void onBackStackChanged() {
        // back stack changed, update the action bar for the current top fragment
        refreshActionBar();
    }

    private void updateActionBar(Fragment fragment) {
        // Nothing is updated while the dialog itself is being removed.
        if (!super.isRemoving()) {
            // check if our fragment implemented click listener for the action bar
            if (actionBar != null && fragment instanceof View.OnClickListener) {
                actionBar.setOnClickListener((View.OnClickListener) fragment);
            }
            // check if fragment will implement action bar provider
            // if yes, get fragment's configuration from it
            if (fragment instanceof ActionBarProvider) {
                ActionBarProvider provider = (ActionBarProvider) fragment;

                // update configuration
                ActionBarConfigurator config = provider.createActionBarCallback(isStackAtRoot());
                if (config != null && actionBar != null) {
                    actionBar.setActionBarConfiguration(config);
                }
            }
        }
    }

    private boolean isStackAtRoot() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // Zero or one entries count as root, because the first pushed fragment already makes one
        // entry.
        return fragmentManager.getBackStackEntryCount() <= 1;
    }

    protected void refreshActionBar() {
        // The top fragment is whichever one findFragmentById reports in layout_stack.
        Fragment withActionBar = getChildFragmentManager().findFragmentById(R.id.layout_stack);
        updateActionBar(withActionBar);
    }
}
