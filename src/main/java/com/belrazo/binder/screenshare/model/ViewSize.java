package com.belrazo.binder.screenshare.model;

/**
 * A width and height, in pixels or monitor units as the user says.
 */
public class ViewSize {
    public long width;
    public long height;

    public ViewSize() {
    }

    public ViewSize(long width, long height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "ViewSize{" + width + "x" + height + "}";
    }
}
