package com.belrazo.binder.board;

import com.belrazo.proto.BelrazoMessages.BoardTodo;

/**
 * Class to support records that have ranks preserved.
 */
class RankedRecord extends RankedItem {
    private BoardTodo record;

    public void setRecord(BoardTodo item) {
        record = item;
    }
}
