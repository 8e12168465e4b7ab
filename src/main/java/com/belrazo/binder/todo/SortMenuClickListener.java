/*
 * Opens a popup of sort choices anchored on the list's sort button, with the current choice
 * checked.
 */
package com.belrazo.binder.todo;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

import com.belrazo.jhk.R;

class SortMenuClickListener implements View.OnClickListener {
  final TodoListFragment fragment;

  SortMenuClickListener(TodoListFragment fragment) {
    this.fragment = fragment;
  }

  @Override public void onClick(View v) {
    PopupMenu popup = new PopupMenu(fragment.getActivity(), fragment.sortButton);
    // Item clicks go to the list fragment itself, which applies the chosen sort.
    popup.setOnMenuItemClickListener(fragment);

    MenuInflater inflater = popup.getMenuInflater();
    Menu menu = popup.getMenu();
    inflater.inflate(R.menu.menu_todo_sort, menu);
    // Menu positions match sortType.getValue(); for the custom drag order no item is checked.
    if (fragment.sortType != TodoListFragment.TaskSortType.CUSTOMIZE) {
      menu.getItem(fragment.sortType.getValue()).setChecked(true);
    }
    popup.show();
  }
}
