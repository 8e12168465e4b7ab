/*
 * Session listener registered by MeetInfoFragment.initDefaultTimes that keeps the screen in step
 * with the meet. The load and hide callbacks reload the fragment's fields with defaultTopic and
 * then redraw with shouldGenerateFeed, while member changes only rebuild attendees through submit.
 * The remaining callbacks dismiss the progress HUD and report results: a received URL is stored on
 * the fragment and shared as text, and reset or copy outcomes show toasts.
 */
package com.belrazo.binder.meet;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.board.NoOpListener;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

class MeetShareListener extends NoOpListener {
  final MeetInfoFragment fragment;

  MeetShareListener(MeetInfoFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onBoardLoaded(boolean updated) {
    // defaultTopic must run first so shouldGenerateFeed shows the reloaded values.
    fragment.defaultTopic();
    fragment.shouldGenerateFeed();
  }

  @Override
  public void onEntryHidden() {
    fragment.defaultTopic();
    fragment.shouldGenerateFeed();
  }

  @Override
  public void onMemberAdded(Member member) {
    fragment.submit();
  }

  @Override
  public void onMemberRemoved(Member member) {
    fragment.submit();
  }

  @Override
  public void onMemberChanged(Member member) {
    fragment.submit();
  }

  @Override
  public void onUrlReceived(String url) {
    ProgressHud.dismissLocked();
    // The URL is kept on the fragment and then formatted into the body of the share message.
    fragment.sharedRecordUrl = url;
    String msg = BinderApplicationDelegate.getString(R.string.Meet_Record);
    String body = BinderApplicationDelegate.getFormattedString(
        R.string.I_would_like_to_share_a_Meet_Record_with_you,
        fragment.sharedRecordUrl);
    UiUtils.shareText(BinderApplicationDelegate.getContext(), msg, body);
  }

  @Override
  public void onResetFailed(int errorCode, String errorMessage) {
    ProgressHud.dismissLocked();
    UiUtils.showLongToast(BinderApplicationDelegate.getContext(),
        R.string.Public_share_link_is_not_ready_yet_please_try_later);
  }

  @Override
  public void onResourceCopied() {
    ProgressHud.dismissLocked();
    UiUtils.showLongToast(BinderApplicationDelegate.getContext(),
        R.string.Copied_Successfully);
  }

  @Override
  public void onResourceCopyError(int code, String reason) {
    ProgressHud.dismissLocked();
    // Code 110 gets the page-limit message; any other code gets the generic failure message.
    if (code == 110) {
      UiUtils.showLongToast(BinderApplicationDelegate.getContext(),
          R.string.You_have_reached_the_limit_on_the_number_of_pages_allowed_in_a_binder);
    } else {
      UiUtils.showLongToast(BinderApplicationDelegate.getContext(),
          R.string.Failed_to_forward);
    }
  }
}
