package com.belrazo.binder.todo;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class TodoActionBarCallback implements ActionBarConfigurator {
  final TodoFragment fragment;

  TodoActionBarCallback(TodoFragment fragment) {
    this.fragment = fragment;
  }

  @Override public void configureActionBar(ActionBarView actionBar) {
    actionBar.setTitle(fragment.getBoardTitle());
    actionBar.setLeftBackText(R.string.Back);
  }
}
