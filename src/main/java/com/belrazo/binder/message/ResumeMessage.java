/*
 * Resume event that sets only its type code; other fields start unset.
 */
package com.belrazo.binder.message;

public class ResumeMessage extends Message2
{
    public ResumeMessage(int type)
    {
        super(type);
    }
}
