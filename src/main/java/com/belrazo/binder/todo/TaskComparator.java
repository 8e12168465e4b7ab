/*
 * Orders tasks for the adapter's list. Tasks whose isExpanded flag is set sort after the rest, the
 * adapter's sortMode then picks the key, and ties fall back to timestamps. Each comparison reads
 * sortMode, originalItems and the two scratch Time objects from the adapter, so comparisons share
 * that state and must not run at the same time.
 */
package com.belrazo.binder.todo;

import android.text.format.Time;

import com.belrazo.binder.board.BoardItem;

import java.util.Comparator;

class TaskComparator implements Comparator<BoardItem> {
    final TaskListAdapter adapter;

    TaskComparator(TaskListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int compare(BoardItem c1, BoardItem c2) {
        return compareTasks(c1, c2);
    }

    /**
     * Compares two tasks, first by completed status, then by the adapter's sort mode, falling
     * back to the timestamp.
     *
     * @param t1 The first task.
     * @param t2 The second task.
     * @return An integer less than zero, if t1 &lt; t2; an integer greater than zero, if t1 &gt;
     *         t2; and zero if t1 == t2.
     */
    public int compareTasks(BoardItem t1, BoardItem t2) {
        // An expanded task compares greater, so it lands at the end; for example, t1 expanded and
        // t2 not returns 1.
        if (t1.isExpanded() != t2.isExpanded()) {
            return t1.isExpanded() ? 1 : -1;
        }

        switch (adapter.sortMode) {
            case PRIORITY:
                // Locked tasks come first: t1 locked and t2 not returns -1.
                if (t1.isLocked() != t2.isLocked())
                    return t1.isLocked() ? -1 : 1;
                else
                    return compareByTime(t1, t2);


            case DUE_DATE: {
                if (t1.getTodoDueDate() != t2.getTodoDueDate()) {

                    long from = t1.getTodoDueDate();
                    long to = t2.getTodoDueDate();

                    // A zero due date means none, so undated tasks sort after dated ones; two
                    // equal dates never reach here because they go to compareByTime.
                    if (from == 0) {
                        return 1;
                    } else if (to == 0) {
                        return -1;
                    } else {
                        adapter.tempTime1.set(from);
                        adapter.tempTime2.set(to);
                        return Time.compare(adapter.tempTime1, adapter.tempTime2);
                    }
                } else {
                    return compareByTime(t1, t2);
                }
            }
            case ALPHABETICALLY:
                if (!t1.getTodoTitle().equalsIgnoreCase(t2.getTodoTitle())) {
                    return t1.getTodoTitle().compareToIgnoreCase(t2.getTodoTitle());
                } else {
                    return compareByTime(t1, t2);
                }
            case ASSIGNEE: {
                //sort by assignee
                if (t1.getThumbnailResource() != t2.getThumbnailResource()) {
                    // References are compared first. A null assignee sorts last, and two different
                    // members are ordered by name ignoring case; equal names return 0 without a
                    // timestamp fallback.
                    if (t1.getThumbnailResource() == null) {
                        return 1;
                    } else if (t2.getThumbnailResource() == null) {
                        return -1;
                    } else {
                        return t1.getThumbnailResource().getName()
                                .compareToIgnoreCase(t2.getThumbnailResource().getName());
                    }
                } else {
                    return compareByTime(t1, t2);
                }
            }

            // Keeps the order of originalItems; a task not found there gets index -1 and sorts
            // before every found task.
            case CUSTOMIZE: {
                int i1 = adapter.originalItems.indexOf(t1);
                int i2 = adapter.originalItems.indexOf(t2);
                return (i1 - i2);
            }
            // Any other sort mode orders the same way as PRIORITY.
            default:
                if (t1.isLocked() != t2.isLocked())
                    return t1.isLocked() ? -1 : 1;
                else
                    return compareByTime(t1, t2);
        }
    }

    // compare by timestamp
    private int compareByTime(BoardItem t1, BoardItem t2) {
        // Reuses the adapter's scratch Time objects; the earlier timestamp compares less.
        adapter.tempTime1.set(t1.getTimestamp());
        adapter.tempTime2.set(t2.getTimestamp());
        return Time.compare(adapter.tempTime1, adapter.tempTime2);
    }
}
