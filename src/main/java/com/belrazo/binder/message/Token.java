/*
 * Typed carrier whose type is fixed at construction, with an optional Bundle and untyped slots for
 * data, tag, extra, a spare and an attached object. DEFAULT is one static instance of type 116, so
 * anything stored on it is seen by every user of DEFAULT.
 */
package com.belrazo.binder.message;

import android.os.Bundle;

public class Token
{
    public static final Token DEFAULT = new Token(116);

    private int type;
    private Bundle bundle;
    private Object spare;
    private Object attached;

    public Object getAttached()
    {
        return attached;
    }

    public void setAttached(Object attached)
    {
        this.attached = attached;
    }

    public Object data;
    public Object tag;
    public Object extra;

    public Token(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return this.type;
    }

    public Bundle getBundle()
    {
        return this.bundle;
    }

    public void setBundle(Bundle bundle)
    {
        this.bundle = bundle;
    }

    public Object getSpare()
    {
        return this.spare;
    }

    public void setSpare(Object spare)
    {
        this.spare = spare;
    }
}
