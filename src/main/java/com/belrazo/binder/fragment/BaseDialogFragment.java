/*
 * ListFragment base with shared helpers: lifecycle checks against the host activity, string lookup
 * through the application delegate, forwarding of input dialogs to a DialogStackActivity host, and
 * recycling of contentView when the view is destroyed.
 */
package com.belrazo.binder.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.util.AndroidUtils;

public class BaseDialogFragment extends ListFragment {
    /**
     * Subclasses assign their inflated layout here so that onDestroyView can recycle it.
     */
    protected View contentView;

    /**
     * True once the host activity is gone or finishing.
     */
    public boolean isFinishing() {
        FragmentActivity activity = getActivity();
        return activity == null || activity.isFinishing();
    }

    /**
     * The string of this id in the application's language; works while detached too.
     */
    public String getLocalizedString(int resId) {
        return BinderApplicationDelegate.getString(resId);
    }

    /**
     * As in BaseFragment: detached, or its activity is gone or finishing.
     */
    public boolean isDetachedOrFinishing() {
        FragmentActivity activity = getActivity();
        return isDetached() || activity == null || activity.isFinishing();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after super; contentView keeps its reference afterwards.
        AndroidUtils.recycleView(contentView);
    }

    public void showInputDialog(CharSequence title, CharSequence message, int positiveTextId, int negativeTextId, Bundle data) {
        // Passes a null hint.
        showInputDialog(title, message, null, positiveTextId, negativeTextId, data);
    }

    public void showInputDialog(CharSequence title, CharSequence message, CharSequence hint, int positiveTextId, int negativeTextId, Bundle data) {
        FragmentActivity activity = super.getActivity();

        // Does nothing while detached, because getActivity is then null and the instanceof test
        // fails; it also does nothing when the host is any other activity type.
        if (activity instanceof DialogStackActivity) {
            ((DialogStackActivity) activity).showInputDialog(title, message, hint, positiveTextId, negativeTextId, data);
        }
    }
}
