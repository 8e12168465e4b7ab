/*
 * Orders task boards for the task list. The shared assignedToMe placeholder sorts before every
 * other board, and the remaining boards sort by board name, ignoring case.
 */
package com.belrazo.binder.todo;

import com.belrazo.binder.board.BoardState;

import java.util.Comparator;

class TaskComparator2 implements Comparator {

    final TaskListAdapter2 adapter;

    TaskComparator2(TaskListAdapter2 adapter) {
        this.adapter = adapter;
    }

    @Override
    public int compare(Object o1, Object o2) {
        BoardState board1 = (BoardState) o1;
        BoardState board2 = (BoardState) o2;
        return compareTasks(board1, board2);
    }

    public int compareTasks(BoardState board1, BoardState board2) {
        if (board1 == TaskListAdapter2.assignedToMe) {
            return -1;
        } else if (board2 == TaskListAdapter2.assignedToMe) {
            return 1;
        } else {
            // Both names must be non-null here. For example, "alpha" sorts before "Beta".
            return board1.getBoardName().compareToIgnoreCase(board2.getBoardName());
        }
    }

}
