package com.belrazo.binder.board;

/**
 * Something a list row shows: its texts and whether the row can be picked.
 */
public interface Displayable {
    String getPrimaryText();

    String getSecondaryText();

    String getSubtitle();

    String getStatusText();

    String getFallbackText();

    boolean isSelectable();
}
