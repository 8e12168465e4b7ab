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

    /*
     * The names the handlers read and the senders write. They are the fields above under the
     * names of the event they carry: the type is the event type (kind, action), the payload its
     * data, the flags its (error) code, the title its (error) message or text, and the label its
     * detail, which names the request or source.
     */

    public int getEventType()
    {
        return getType();
    }

    public int getKind()
    {
        return getType();
    }

    public int getAction()
    {
        return getType();
    }

    public Object getData()
    {
        return getPayload();
    }

    public void setData(Object data)
    {
        setPayload(data);
    }

    public int getCode()
    {
        return getFlags();
    }

    public void setCode(int code)
    {
        setFlags(code);
    }

    public int getErrorCode()
    {
        return getFlags();
    }

    public void setErrorCode(int code)
    {
        setFlags(code);
    }

    public int getStatusCode()
    {
        return getFlags();
    }

    public String getMessage()
    {
        return getTitle();
    }

    public void setMessage(String message)
    {
        setTitle(message);
    }

    public String getErrorMessage()
    {
        return getTitle();
    }

    public String getError()
    {
        return getTitle();
    }

    public void setText(String text)
    {
        setTitle(text);
    }

    public void setDetail(String detail)
    {
        setLabel(detail);
    }

    public String getSource()
    {
        return getLabel();
    }

    public String getRequestTag()
    {
        return getLabel();
    }
}
