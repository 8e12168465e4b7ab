/*
 * Reacts to each text change in the clearable search field: stores the text on the activity, shows
 * switcher child 0 for empty text or child 1 otherwise, and while results are shown, passes the
 * text to the fragment tagged with the current tab.
 */
package com.belrazo.binder.search;

import android.text.TextUtils;

import com.belrazo.binder.widget.ClearableEditText;

class SearchTextWatcher implements ClearableEditText.ClearListener {

    final MXSearchActivity activity;

    SearchTextWatcher(MXSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChanged(String text) {
        activity.searchText = text;
        activity.resultSwitcher.setDisplayedChild(TextUtils.isEmpty(text) ? 0 : 1);

        if (activity.resultSwitcher.getDisplayedChild() == 1) {
            BinderSearchBaseFragment fragment = (BinderSearchBaseFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(activity.tabHost.getCurrentTabTag());
            // A tab with no fragment under its tag skips the search, while the stored searchText
            // still holds the new text.
            if (fragment != null) {
                fragment.search(text);
            }
        }
    }

    @Override
    public void onClear() {
    }

}
