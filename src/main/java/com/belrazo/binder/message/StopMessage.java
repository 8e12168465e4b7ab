/*
 * Stop event that sets only its type code; other fields start unset.
 */
package com.belrazo.binder.message;

public class StopMessage extends Message2
{
    public StopMessage(int type)
    {
        super(type);
    }
}
