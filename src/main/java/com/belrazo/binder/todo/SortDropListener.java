package com.belrazo.binder.todo;

import com.mobeta.android.dslv.DragSortListView;

class SortDropListener implements DragSortListView.DropListener {
  final TodoListFragment fragment;

  SortDropListener(TodoListFragment fragment) {
    this.fragment = fragment;
  }

  @Override public void drop(int from, int to) {
    if (from != to && fragment.adapter != null) {
      // item to swap with; shifted by one when moving down
      int swapTarget = to > from ? to + 1 : to;

      // The first drop while another sort is active switches to CUSTOMIZE and sends the whole
      // reordered list through setTasks rather than a single swap.
      if (fragment.sortType != TodoListFragment.TaskSortType.CUSTOMIZE) {
        fragment.sortType = TodoListFragment.TaskSortType.CUSTOMIZE;
        /* when drop the item, we change the sorting to custom order.
                             * the mApdater should switch to pending list.
                             */
        fragment.resetAdapterItems();
        /* now, the item has its new position.just move with
         * adapter.
         */
        fragment.adapter.moveTask(from, to);
        if (fragment.listener != null) {
          fragment.listener.setTasks(fragment.adapter.getTasks());
        }
      } else {
        // call backend to sort
        if (fragment.listener != null) {
          // Both items are read before moveItem, so positions refer to the old order. For example,
          // a drag from 2 to 5 pairs item 2 with item 6, and a drag from 5 to 2 pairs it with item
          // 2.
          fragment.listener.swapTasks(fragment.adapter.getItem(from),
              fragment.adapter.getItem(swapTarget));
        }
        fragment.adapter.moveTask(from, to);
      }
    }
  }
}
