package com.belrazo.binder.widget.uitableview.model;

/**
 * What a table row shows at its end.
 */
public enum AccessoryType {
    /** Nothing. */
    NONE,
    /** An arrow: tapping the row leads on. */
    DISCLOSURE
}
