/*
 * Supplies a ViewStubInflater for a given hasGrabbar flag.
 */
package com.belrazo.binder.fragment;

public interface ViewStubProvider {
    ViewStubInflater getInflater(boolean hasGrabbar);
}
