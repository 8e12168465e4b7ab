/*
 * Reads a signed byte as an unsigned value; for example, -1 becomes 255.
 */
package com.google.bytes;

public final class UnsignedBytes {
    public static int toInt(byte value) {
        return value & 255;
    }
}
