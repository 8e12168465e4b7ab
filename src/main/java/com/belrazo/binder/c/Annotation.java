package com.belrazo.binder.c;

/**
 * A bubble or tag annotation picked or edited by the user, carried in a Token to the page view
 * that places it: its kind (bubble or tag), icon, text or recorded voice, and, when an existing
 * annotation was edited, that original.
 */
public class Annotation {
    /** True for a speech bubble, false for a tag. */
    public final boolean isBubble;
    /** Index of the chosen style in its picker. */
    public int index;
    /** Tag type index. */
    public int type;
    /** Drawable of the chosen icon. */
    public int resId;
    /** Whether the icon is mirrored. */
    public boolean flipped;
    /** Whether the annotation carries a voice recording instead of text. */
    public boolean hasVoice;
    public String text;
    /** Path of the voice recording. */
    public String voicePath;

    private Annotation original;

    public Annotation(boolean isBubble) {
        this.isBubble = isBubble;
    }

    /**
     * The annotation this one replaces, when an existing one was edited.
     */
    public void setOriginal(Annotation original) {
        this.original = original;
    }

    public Annotation getOriginal() {
        return original;
    }
}
