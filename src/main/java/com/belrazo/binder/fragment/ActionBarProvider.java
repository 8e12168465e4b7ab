/*
 * Implemented by screens that return an action bar callback for a given hasGrabbar flag.
 */
package com.belrazo.binder.fragment;

public interface ActionBarProvider {
    ActionBarConfigurator createActionBarCallback(boolean hasGrabbar);
}
