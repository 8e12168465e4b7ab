package com.belrazo.binder.board;

/**
 * The binder a confirmation dialog acts on: it is selected before the dialog shows, and the
 * dialog's callback reads and clears it.
 */
public class BinderSelection {

    private static final BinderSelection INSTANCE = new BinderSelection();

    private BoardState selected;

    private BinderSelection() {
    }

    public static BinderSelection getInstance() {
        return INSTANCE;
    }

    public synchronized BoardState getSelected() {
        return selected;
    }

    public synchronized void setSelected(BoardState binder) {
        selected = binder;
    }

    public void select(BoardState binder) {
        setSelected(binder);
    }
}
