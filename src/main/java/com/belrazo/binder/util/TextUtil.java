package com.belrazo.binder.util;

/**
 * Text helpers for file names.
 */
public class TextUtil {

    private TextUtil() {
    }

    /**
     * The text with each character that a file system may refuse (/ \ : * ? " < > | and control
     * characters) replaced by '_', trimmed; "untitled" when nothing is left.
     */
    public static String toSafeFileName(String text) {
        if (text == null) {
            return "untitled";
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x20 || "/\\:*?\"<>|".indexOf(c) >= 0) {
                out.append('_');
            } else {
                out.append(c);
            }
        }
        String name = out.toString().trim();
        return name.length() > 0 ? name : "untitled";
    }
}
