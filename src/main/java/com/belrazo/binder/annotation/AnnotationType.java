package com.belrazo.binder.annotation;

/**
 * The annotation tool chosen in the page viewer's tool bar; None while no tool is chosen. Text and
 * Eraser carry the names of the undo stack's c.ToolType, which EditorState matches by name.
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
