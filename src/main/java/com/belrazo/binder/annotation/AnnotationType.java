package com.belrazo.binder.annotation;

/**
 * The annotation tool chosen in the page editor; None while no tool is chosen. Tools that the
 * undo stack knows by name (see c.ToolType) share its constant names.
 */
public enum AnnotationType {
    None,
    Highlight,
    AudioBubble,
    Signature,
    Image,
    ArrowLine,
    Line,
    Ellipse,
    Rect,
    Select,
    Eraser,
    Text,
    Points,
    LaserPointer
}
