package com.belrazo.binder.message;

/**
 * Adds nothing to Message2; only the type passed in tells it apart.
 */
public class PauseMessage extends Message2
{
    public PauseMessage(int type)
    {
        super(type);
    }
}
