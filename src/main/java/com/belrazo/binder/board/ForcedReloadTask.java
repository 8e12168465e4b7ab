package com.belrazo.binder.board;

import com.belrazo.binder.reactor.NamedTask;

class ForcedReloadTask extends NamedTask
{
    final BinderCache owner;
    final boolean forceReload;

    ForcedReloadTask(BinderCache bindercache, String s, boolean flag)
    {
        super(s);
        owner = bindercache;
        forceReload = flag;
    }

    @Override
    public void dispatch()
    {
        // The loading flag is cleared only after reload returns. forceReload is passed as the
        // second argument.
        owner.reload(false, forceReload);
        owner.setLoading(false);
    }
}
