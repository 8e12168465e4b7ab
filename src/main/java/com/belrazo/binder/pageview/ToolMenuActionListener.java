package com.belrazo.binder.pageview;

class ToolMenuActionListener implements com.b.a.a_2.a_3 {

    final BasePageViewFragment pageFragment;

    ToolMenuActionListener( BasePageViewFragment fragment ) {
        super();
        this.pageFragment = fragment;
    }

    /**
     * Re-enables actions whatever the boolean is. The int overload forwards the id to
     * handleMenuAction.
     */
    @Override
    public void a( com.b.a.a_2 sheet, boolean cancelled ) {

        pageFragment.setMenuVisible( true );
    }

    @Override
    public void a( com.b.a.a_2 sheet, int itemId ) {

        BasePageViewFragment.handleMenuAction( pageFragment, itemId );
    }
}
