package com.belrazo.binder.board;

import com.belrazo.binder.reactor.NamedTask;

class ReloadTask extends NamedTask
{
    final BinderCache owner;

    ReloadTask(BinderCache bindercache, String s)
    {
        super(s);
        owner = bindercache;
    }

    @Override
    public void dispatch()
    {
        // Same as ForcedReloadTask, with the second argument fixed to true.
        owner.reload(false, true);
        owner.setLoading(false);
    }
}
