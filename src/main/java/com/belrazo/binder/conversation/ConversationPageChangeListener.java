/*
 * Keeps the tab bar in step with the pager: when a page is selected, the id of that page's
 * container view picks the tab button to check. Scroll callbacks are ignored.
 */
package com.belrazo.binder.conversation;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.belrazo.jhk.R;

class ConversationPageChangeListener implements ViewPager.OnPageChangeListener {
    private boolean pending = false;
    final AbsConversationFragment fragment;

    ConversationPageChangeListener(AbsConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageSelected(int position) {
        // Both the pager adapter and the tab group must exist; before they are set up, page
        // changes are ignored.
        if (this.fragment.pagerAdapter != null && this.fragment.tabGroup != null) {
            int newTabId = 0;
            View view = this.fragment.pagerAdapter.getView(position);
            if (view != null) {
                switch (view.getId()) {
                    case R.id.chat_container:
                        newTabId = R.id.btn_chat;
                        break;
                    case R.id.files_container:
                        newTabId = R.id.btn_files;
                        break;
                    case R.id.meet_container:
                        newTabId = R.id.btn_meet;
                        break;
                    case R.id.todo_list_container:
                        newTabId = R.id.btn_todo;
                        break;
                }
                // An unmatched container leaves newTabId at 0, so for example a page with some
                // other id checks nothing and the current tab stays checked.
                if (newTabId > 0) {
                    this.fragment.tabGroup.check(newTabId);
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }
}
