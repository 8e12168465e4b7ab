/*
 * Handler that stays tied to the BinderViewManager which created it and to its key.
 */
package com.belrazo.binder;

class BoundViewHandler implements BinderViewManager.ViewHandler {
    final BinderViewManager manager;
    final String key;

    BoundViewHandler(BinderViewManager manager, String key) {
        this.manager = manager;
        this.key = key;
    }
}
