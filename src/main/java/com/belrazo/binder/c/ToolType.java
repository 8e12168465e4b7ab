package com.belrazo.binder.c;

/**
 * The editing tool an annotation is made or changed with.
 */
public enum ToolType {
    Text,
    Eraser
}
