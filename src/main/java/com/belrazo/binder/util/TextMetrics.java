/*
 * Holds a width and height pair with value comparison and a "(width:height)" text form;
 * measureText fills width with a line count, for example "(3:25)".
 */
package com.belrazo.binder.util;

public class TextMetrics {
    public long width = 0;
    public long height = 0;

    public TextMetrics() {
        this.width = 0;
        this.height = 0;
    }

    public TextMetrics(long width, long height) {
        this.width = width;
        this.height = height;
    }

    public boolean isEqualTo(TextMetrics other) {
        // Compares both fields exactly; two default instances are equal, both being (0:0).
        return this.width == other.width && this.height == other.height;
    }

    @Override
    public String toString() {
        return "(" + this.width + ":" + this.height + ")";
    }
}
