package com.belrazo.binder.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.util.AndroidUtils;

/**
 * Base for fragments whose layout is held in contentView. Subclasses must assign it for h() to
 * recycle it.
 */
public class BaseFragment extends Fragment {
    protected View contentView;

    /**
     * The activity this fragment is attached to; null while detached.
     */
    public Activity getHostActivity() {
        return getActivity();
    }

    /**
     * True once the fragment is detached or its activity is gone or finishing, when results must
     * no longer touch the UI.
     */
    public boolean isDetachedOrFinishing() {
        Activity activity = getActivity();
        return isDetached() || activity == null || activity.isFinishing();
    }

    public String getLocalizedString(int resId) {
        return BinderApplicationDelegate.getString(resId);
    }

    public String getFormattedString(int resId, Object... args) {
        return BinderApplicationDelegate.getFormattedString(resId, args);
    }

    /**
     * The fragment's arguments, or null.
     */
    public Bundle getArgsBundle() {
        return getArguments();
    }

    /**
     * The fragment's layout: contentView when set, else its view.
     */
    public View getRootView() {
        return contentView != null ? contentView : getView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AndroidUtils.recycleView(contentView);
    }

    /**
     * Does nothing unless hosted by a DialogStackActivity. This overload passes 0 as the title id.
     */
    public void showMessage(CharSequence message) {
        FragmentActivity activity = super.getActivity();

        if (activity instanceof DialogStackActivity) {
            ((DialogStackActivity) activity).showAlertDialog(0, message);
        }
    }

    public void showMessage(int titleId, CharSequence message) {
        FragmentActivity activity = super.getActivity();

        if (activity instanceof DialogStackActivity) {
            ((DialogStackActivity) activity).showAlertDialog(titleId, message);
        }
    }

    /**
     * Does nothing unless hosted by a DialogStackActivity; see its showInputDialog.
     */
    public void showInputDialog(CharSequence title, CharSequence message, int positiveEventId, int positiveTextResId,
            Bundle args) {
        FragmentActivity activity = super.getActivity();

        if (activity instanceof DialogStackActivity) {
            ((DialogStackActivity) activity).showInputDialog(title, message, positiveEventId, positiveTextResId, args);
        }
    }

    public void showMessage(CharSequence title, CharSequence message, int positiveTextId, int negativeTextId, Bundle data) {
        FragmentActivity activity = super.getActivity();

        if (activity instanceof DialogStackActivity) {
            ((DialogStackActivity) activity).showInputDialog(title, message, positiveTextId, negativeTextId, data);
        }
    }
}
