package com.belrazo.binder.pageview;

class ItemMenuActionListener implements com.b.a.a_2.a_3 {

    final BasePageViewFragment pageFragment;

    ItemMenuActionListener( BasePageViewFragment fragment ) {
        super();
        this.pageFragment = fragment;
    }

    /**
     * Re-enables actions whatever the boolean is. The int overload forwards the id to
     * handleItemAction.
     */
    @Override
    public void a( com.b.a.a_2 sheet, boolean cancelled ) {
        pageFragment.setMenuVisible( true );
    }

    @Override
    public void a( com.b.a.a_2 sheet, int itemId ) {
        BasePageViewFragment.handleItemAction( pageFragment, itemId );
    }
}
