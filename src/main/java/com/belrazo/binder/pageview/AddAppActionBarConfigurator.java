/*
 * Fills in the action bar of the annotation tools screen: a fixed title, no left control and a
 * Done label on the right; the fragment passed in is held in a field.
 */
package com.belrazo.binder.pageview;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class AddAppActionBarConfigurator implements ActionBarConfigurator {

    final AddAppFragment fragment;

    AddAppActionBarConfigurator( AddAppFragment fragment ) {

        super();
        this.fragment = fragment;
    }

    @Override
    public void configureActionBar( ActionBarView actionBar ) {

        actionBar.setTitle( R.string.Annotation_Tools );
        actionBar.hideLeft();
        actionBar.setRightRegularText( R.string.Done );
    }

}
