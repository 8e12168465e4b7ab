package com.belrazo.binder.message;

import com.belrazo.binder.board.BoardState;

/**
 * Adds nothing to Message2; only the type passed in tells it apart.
 */
public class PauseMessage extends Message2
{
    public PauseMessage(int type)
    {
        super(type);
    }

    /**
     * The binder the event is about travels as the data.
     */
    public void setBinder(BoardState binder)
    {
        setPayload(binder);
    }
}
