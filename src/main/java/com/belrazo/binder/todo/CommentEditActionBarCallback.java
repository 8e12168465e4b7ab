/*
 * Fills the comment-edit action bar with a description title, a left close label and a right done
 * label; the left and right text buttons are handled in TaskCommentEditFragment.onClick.
 */
package com.belrazo.binder.todo;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class CommentEditActionBarCallback implements ActionBarConfigurator {
  final TaskCommentEditFragment fragment;

  CommentEditActionBarCallback(TaskCommentEditFragment fragment) {
    this.fragment = fragment;
  }

  @Override public void configureActionBar(ActionBarView actionBar) {
    actionBar.setTitle(R.string.Add_description);
    actionBar.setLeftText(R.string.Close);
    actionBar.setRightRegularText(R.string.Done);
  }
}
