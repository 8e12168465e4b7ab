package com.belrazo.binder.message;

/**
 * Base for typed messages; fields are plain mutable values with no checks, starting at null or 0
 * until set.
 */
public abstract class Message2
{
    private int type;
    private Object payload;
    private int flags;
    private String title;
    private Object target;
    private String label;

    /**
     * A message built without a type has type 0.
     */
    public Message2()
    {
        this(0);
    }

    /**
     * Only the type is set here; payload, flags, title, target and label stay unset.
     */
    public Message2(int type)
    {
        setType(type);
    }

    public int getType()
    {
        return this.type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public Object getPayload()
    {
        return this.payload;
    }

    public void setPayload(Object payload)
    {
        this.payload = payload;
    }

    public int getFlags()
    {
        return this.flags;
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    public String getTitle()
    {
        return this.title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public Object getTarget()
    {
        return this.target;
    }

    public void setTarget(Object target)
    {
        this.target = target;
    }

    public String getLabel()
    {
        return this.label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }
}
