/*
 * Fills in the action bar for the desktop list: the Desktops title, no left control, and a Cancel
 * text on the right. The fragment that created it is kept in a field, but configuring the bar does
 * not read it.
 */
package com.belrazo.binder.ae;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class DesktopActionBarConfig 
implements ActionBarConfigurator 
{
	
	final DesktopListFragment fragment;
	DesktopActionBarConfig(DesktopListFragment fragment) 
	{
		this.fragment = fragment;
	}
	
	@Override
	public void configureActionBar( ActionBarView actionBar ) 
	{
		/**
		 * Title
		 */
		actionBar.setTitle( R.string.Desktops );
		
		/**
		 * Left
		 */
		actionBar.hideLeft();

		/**
		 * Right
		 */
		actionBar.setRightRegularText( R.string.Cancel );
	}
}
