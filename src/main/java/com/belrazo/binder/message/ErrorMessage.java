/*
 * Error event that sets only its type code; other Message2 fields start unset.
 */
package com.belrazo.binder.message;

public class ErrorMessage extends Message2
{
    public ErrorMessage(int type)
    {
        super(type);
    }
}
