package com.belrazo.binder.message;

/**
 * Key and value are public and start null; the target is fixed at construction.
 */
public class PayloadMessage extends Message2
{
    public Object key;
    public Object value;
    
    public PayloadMessage(int type, Object target)
    {
        super(type);
        setTarget(target);
    }
}
