/*
 * Lets SignatureFragment act as an action bar configurator. configureActionBar delegates to the
 * fragment's setupActionBar, which sets the title and the Cancel and Done texts.
 */
package com.belrazo.binder.pageview;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;

class SignatureActionBarHelper implements ActionBarConfigurator {

	final SignatureFragment owner;

	SignatureActionBarHelper(SignatureFragment theOwner) {
		this.owner = theOwner;
	}

	@Override
	public void configureActionBar(ActionBarView actionBar) {
		owner.setupActionBar(actionBar);
	}
}
