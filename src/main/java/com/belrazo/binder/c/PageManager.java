package com.belrazo.binder.c;

import com.svg.annotation.AnnotationItem;

import java.util.List;

/**
 * Editing state shared by the page views: the page orientation last drawn, the editor that is
 * changing annotations right now, and the comment selected for moving or scaling. Undo and redo
 * wait while an editor is active.
 */
public class PageManager {

    /**
     * An editor working on annotations of the page.
     */
    public interface Editor {
        /**
         * The items being edited; the page keeps its own copies of these until the edit ends.
         */
        List<AnnotationItem> getEditingElements();
    }

    private static PageManager instance;

    private boolean landscape;
    private Editor activeEditor;
    private Comment selectedComment;

    public static synchronized PageManager getInstance() {
        if (instance == null) {
            instance = new PageManager();
        }
        return instance;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public boolean isLandscape() {
        return landscape;
    }

    /**
     * Null ends the edit.
     */
    public void setActiveEditor(Editor editor) {
        this.activeEditor = editor;
    }

    public Editor getActiveEditor() {
        return activeEditor;
    }

    public void setSelectedComment(Comment comment) {
        this.selectedComment = comment;
    }

    public Comment getSelectedComment() {
        return selectedComment;
    }
}
