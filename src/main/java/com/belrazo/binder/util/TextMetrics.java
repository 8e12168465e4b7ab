package com.belrazo.binder.util;

public class TextMetrics {
    public long lines = 0;
    public long height = 0;

    public TextMetrics() {
        this.lines = 0;
        this.height = 0;
    }

    public TextMetrics(long lines, long height) {
        this.lines = lines;
        this.height = height;
    }

    /**
     * Equal only when both fields match; other must not be null.
     */
    public boolean isEqualTo(TextMetrics other) {
        return this.lines == other.lines && this.height == other.height;
    }

    @Override
    public String toString() {
        return "(" + this.lines + ":" + this.height + ")";
    }
}
