/*
 * Static helpers that add, replace, find and remove support-library fragments. The add and replace
 * paths build one transaction and commit it with commitAllowingStateLoss, so a host whose state is
 * already saved doesn't throw. They then call executePendingTransactions, so the change is applied
 * before the method returns. The two remove helpers don't flush. removeFragmentByTag also uses a
 * plain commit, so its change lands later and can throw after the state is saved. addFragment and
 * addFragmentWithTag always use layout_content_container, while addFragmentById lets the caller
 * choose the container.
 */
package com.belrazo.binder.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.belrazo.jhk.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FragmentUtil {

    private static Logger log = LoggerFactory.getLogger(FragmentUtil.class);

    /**
     * Private, so the class is only used through its static methods.
     */
    private FragmentUtil() {

    }

    /**
     * Puts fragment into container id. A null fm is logged and nothing else happens. A null
     * fragment empties the container: the fragment in it, if any, is removed.
     */
    public static void replaceFragmentById(FragmentManager fm, Fragment fragment, Bundle bundle, int id) {

        if (fm == null) {
            log.error("replaceFragmentById(), fm = null");
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();
        if (fragment != null) {
            // Arguments are attached before the transaction is committed. A null bundle simply
            // leaves the fragment with no arguments.
            fragment.setArguments(bundle);
            ft.replace(id, fragment);
        } else {
            Fragment current = findFragmentById(fm, id);
            if (current != null) {
                ft.remove(current);
            }
        }

        ft.commitAllowingStateLoss();
        // Applies the transaction now, so a findFragmentById call right after sees the new
        // fragment or the empty container.
        fm.executePendingTransactions();
    }

    public static Fragment findFragmentByTag(FragmentManager fm, String tag) {
        // A null or empty tag returns null without querying the manager.
        if (fm == null || TextUtils.isEmpty(tag)) {
            return null;
        }

        return fm.findFragmentByTag(tag);
    }

    /**
     * fm must be non-null. There is no guard here, and removeFragmentById inherits this
     * precondition.
     */
    public static Fragment findFragmentById(FragmentManager fm, int id) {
        return fm.findFragmentById(id);
    }

    /**
     * Passes a null tag, so the fragment goes into the default container without a tag.
     */
    public static void addFragment(FragmentManager fm, Fragment fragment, Bundle bundle) {
        addFragmentWithTag(fm, fragment, bundle, null);
    }

    /**
     * Always targets R.id.layout_content_container. Use addFragmentById for any other container.
     */
    public static void addFragmentWithTag(FragmentManager fm, Fragment fragment, Bundle bundle, String tag) {
        addFragmentInternal(fm, fragment, bundle, tag, R.id.layout_content_container);
    }

    private static void addFragmentInternal(FragmentManager fm, Fragment fragment, Bundle bundle,
            String tag, int containerId) {
        if (fm == null) {
            log.error("addFragmentById(), fm = null");
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();
        // fragment must be non-null. Unlike replaceFragmentById, this path has no fallback for a
        // null fragment.
        fragment.setArguments(bundle);
        // Only a non-null tag makes the fragment reachable through findFragmentByTag.
        if (tag == null) {
            ft.add(containerId, fragment);
        } else {
            ft.add(containerId, fragment, tag);
        }
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();

    }

    public static void addFragmentById(FragmentManager fm, Fragment fragment, Bundle bundle, int id) {
        addFragmentInternal(fm, fragment, bundle, null, id);
    }

    /**
     * Does nothing when no fragment occupies the container.
     */
    public static void removeFragmentById(FragmentManager fm, int id) {

        Fragment fragment = findFragmentById(fm, id);
        if (fragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            // Not flushed, so findFragmentById can still return the fragment until the manager
            // runs its pending transactions.
            ft.commitAllowingStateLoss();
        }
    }

    public static void removeFragmentByTag(FragmentManager fm, String tag) {
        Fragment fragment = findFragmentByTag(fm, tag);
        if (fragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            // A plain commit throws IllegalStateException once the host's state is saved, unlike
            // the other helpers here.
            ft.commit();
        }
    }
}
