package com.belrazo.binder.overlay;

import com.belrazo.binder.annotation.AnnotationType;
import com.belrazo.binder.c.ToolType;

/**
 * The annotation editor's shared state: whether annotating is on, the chosen tool, its color and
 * stroke width. One instance serves the whole process; the page viewer resets it when it closes.
 */
public class EditorState {

    /**
     * The colors offered by the color picker (PageDetailPanel.PRESET_COLORS), indexed by its
     * position: black, navy, red, blue, orange, green, yellow.
     */
    public static final int[] COLORS = {
            0xFF202020, 0xFF333366, 0xFFFF0000, 0xFF0066DE, 0xFFFF9900, 0xFF00CC00, 0xFFFFFF00
    };

    private static final int DEFAULT_COLOR_INDEX = 3;
    private static final int DEFAULT_STROKE_WIDTH = 4;

    private static EditorState instance;

    private boolean annotating;
    private AnnotationType annotationType = AnnotationType.None;
    private int color = COLORS[DEFAULT_COLOR_INDEX];
    private int strokeWidth = DEFAULT_STROKE_WIDTH;

    public static synchronized EditorState getInstance() {
        if (instance == null) {
            instance = new EditorState();
        }
        return instance;
    }

    public void setAnnotating(boolean annotating) {
        this.annotating = annotating;
    }

    /**
     * True while annotating is on, whatever the tool.
     */
    public boolean isEditing() {
        return annotating;
    }

    /**
     * True while annotating with a tool chosen: touches then draw instead of moving the page.
     */
    public boolean isEditMode() {
        return annotating && annotationType != null && annotationType != AnnotationType.None;
    }

    public void setAnnotationType(AnnotationType type) {
        this.annotationType = type;
    }

    public AnnotationType getAnnotationType() {
        return annotationType;
    }

    /**
     * The chosen tool as the undo stack names it; null when it names no such tool.
     */
    public ToolType getToolType() {
        if (annotationType == null) {
            return null;
        }
        try {
            return ToolType.valueOf(annotationType.name());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * index is a position in COLORS; one outside it keeps the current color.
     */
    public void setColor(int index) {
        if (index >= 0 && index < COLORS.length) {
            color = COLORS[index];
        }
    }

    public int getColor() {
        return color;
    }

    public void setStrokeWidth(int width) {
        this.strokeWidth = width;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void reset() {
        annotating = false;
        annotationType = AnnotationType.None;
        color = COLORS[DEFAULT_COLOR_INDEX];
        strokeWidth = DEFAULT_STROKE_WIDTH;
    }
}
