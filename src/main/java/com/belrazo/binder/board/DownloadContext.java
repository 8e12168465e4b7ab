package com.belrazo.binder.board;

public class DownloadContext
{

    private static DownloadContext instance = null;
    private BinderSession session;
    private PageNode settings;

    /**
     * Private so getInstance is the only way to get an instance.
     */
    private DownloadContext()
    {
    }

    public static DownloadContext getInstance()
    {
        if (instance == null)
        {
            synchronized (DownloadContext.class)
            {
                if (instance == null)
                {
                    instance = new DownloadContext();
                }
            }
        }
        return instance;
    }

    public BinderSession getSession()
    {
        return session;
    }

    public void setSession(BinderSession binder)
    {
        session = binder;
    }

    /**
     * Clears the session and drops the instance. The next getInstance call builds a fresh one with
     * no session and no settings.
     */
    public static synchronized void reset()
    {
        if (instance != null)
        {
            instance.session = null;
            instance = null;
        }
    }

    public PageNode getSettings()
    {
        return settings;
    }

    public void setSettings(PageNode page)
    {
        settings = page;
    }
}
