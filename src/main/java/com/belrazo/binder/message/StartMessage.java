/*
 * Start event that sets only its type code; other fields start unset.
 */
package com.belrazo.binder.message;

public class StartMessage extends Message2
{
    public StartMessage(int type)
    {
        super(type);
    }
}
