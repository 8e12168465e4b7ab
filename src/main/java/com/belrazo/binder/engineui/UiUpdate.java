package com.belrazo.binder.engineui;

/**
 * One update from the desktop share engine for the UI thread: what it is about (source) and its
 * data.
 */
/*package*/ class UiUpdate {
    final int source;
    private final Object data;

    UiUpdate(int source, Object data) {
        this.source = source;
        this.data = data;
    }

    Object getData() {
        return data;
    }
}
