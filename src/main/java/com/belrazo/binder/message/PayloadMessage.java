/*
 * Event carrying a type and a target object set at construction. getBoard returns that target;
 * getObject and setPage share the inherited payload slot, while key and value are separate public
 * fields.
 */
package com.belrazo.binder.message;

import com.belrazo.binder.board.PageItem;

public class PayloadMessage extends Message2
{
    public Object key;
    public Object value;
    
    public PayloadMessage(int type, Object target)
    {
        super(type);
        setTarget(target);
    }

    public Object getKey()
    {
        return key;
    }

    public Object getValue()
    {
        return value;
    }

    /**
     * The binder given at construction.
     */
    public Object getBoard()
    {
        return getTarget();
    }

    public Object getObject()
    {
        return getPayload();
    }

    public void setPage(PageItem page)
    {
        setPayload(page);
    }
}
