/*
 * Progress event that sets only its type code; other fields start unset.
 */
package com.belrazo.binder.message;

public class ProgressMessage extends Message2
{
    public ProgressMessage(int type)
    {
        super(type);
    }
}
