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
     * The layout held in contentView, else the fragment's view.
     */
    public View getRootView() {
        return contentView != null ? contentView : getView();
    }

    /**
     * The string of this id in the application's language; works while detached too.
     */
    public String getLocalizedString(int resId) {
        return BinderApplicationDelegate.getString(resId);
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

    public void showMessage(CharSequence title, CharSequence message, int positiveTextId, int negativeTextId, Bundle data) {
        FragmentActivity activity = super.getActivity();

        if (activity instanceof DialogStackActivity) {
            ((DialogStackActivity) activity).showInputDialog(title, message, positiveTextId, negativeTextId, data);
        }
    }
}
