/*
 * Maps file names or bare extensions to MIME types through a static lookup table, and sorts
 * extensions into viewable categories. Most category checks compare the extension
 * case-insensitively against fixed lists. The image and office checks instead look the extension
 * up via getMimeType and inspect the returned type string. isViewableFile is true if any one
 * category matches, and every category check returns false for a null or empty extension.
 */
package com.belrazo.binder.util;

import java.util.HashMap;

public class MimeTypes {
    /**
     * Lookup from extension to MIME type; getMimeType is its only reader.
     */
    private final static HashMap<String, String> MIME_TYPES = new MimeTypeTable();

    public static String getMimeType(String req) {
        String requested = req;
        // Input containing a dot is reduced to its extension, so "report.pdf" and "pdf" look up
        // the same key; input without a dot is used whole as the key. A null req throws
        // NullPointerException here.
        if (req.contains(".")) {
            requested = getExtension(req);
        }
        // Keys absent from the table yield application/octet-stream. The HashMap lookup is
        // case-sensitive, so "JPG" matches only if the table holds that exact key.
        return MIME_TYPES.containsKey(requested) ? MIME_TYPES.get(requested)
                : "application/octet-stream";
    }

    public static String getExtension(String url) {
        String extension = "";
        if (url != null) {
            // The dot must come after the last forward or back slash. "dir.v2/readme" gives ""
            // because its only dot lies in a directory name, while "a/b.tar.gz" gives "gz".
            int dotIndex = url.lastIndexOf('.');
            int slashIndex = Math.max(url.lastIndexOf('/'), url.lastIndexOf('\\'));
            if (dotIndex > slashIndex) {
                extension = url.substring(dotIndex + 1);
            }
        }
        return extension;
    }

    public static boolean isViewableFile(String fileExt) {
        return isPdfFile(fileExt) || isImageFile(fileExt) || isAudioFile(fileExt) ||
                isVideoFile(fileExt) || isOfficeFile(fileExt) || isTextFile(fileExt) || isRtfFile(fileExt);
    }

    public static boolean isRtfFile(String fileExt) {
        boolean isViewable = false;

        if (fileExt == null || fileExt.length() == 0) {
            return false;
        }

        if (fileExt.equalsIgnoreCase("rtf")) {
            isViewable = true;
        }

        return isViewable;
    }

    public static boolean isTextFile(String fileExt) {
        boolean isViewable = false;

        if (fileExt == null || fileExt.length() == 0) {
            return false;
        }

        if (fileExt.equalsIgnoreCase("txt") ||
                fileExt.equalsIgnoreCase("log") ||
                fileExt.equalsIgnoreCase("h") ||
                fileExt.equalsIgnoreCase("c") ||
                fileExt.equalsIgnoreCase("cpp") ||
                fileExt.equalsIgnoreCase("m") ||
                fileExt.equalsIgnoreCase("html") ||
                fileExt.equalsIgnoreCase("htm") ||
                fileExt.equalsIgnoreCase("shtml") ||
                fileExt.equalsIgnoreCase("css") ||
                fileExt.equalsIgnoreCase("js")) {
            isViewable = true;
        }

        return isViewable;
    }

    public static boolean isOfficeFile(String fileExt) {
        boolean isViewable = false;

        if (fileExt == null || fileExt.length() == 0) {
            return false;
        }

        // The extension has no dot, so getMimeType uses it directly as the lookup key.
        final String mimeType = getMimeType(fileExt);

        if (!StringUtils.isEmpty(mimeType)) {
            if (mimeType.contains("powerpoint") ||
                    mimeType.contains("msword") ||
                    mimeType.contains("excel")) {
                isViewable = true;
            }
            else if (mimeType.contains("octet-stream") &&
                    (fileExt.equalsIgnoreCase("csv") ||
                    fileExt.equalsIgnoreCase("xls") ||
                    fileExt.equalsIgnoreCase("xlsx") ||
                    fileExt.equalsIgnoreCase("ppt") ||
                    fileExt.equalsIgnoreCase("pptx"))) {
                isViewable = true;
            }
        }
        return isViewable;
    }

    public static boolean isVideoFile(String fileExt) {
        boolean isViewable = false;
        if (fileExt == null || fileExt.length() == 0) {
            return false;
        }

        if (fileExt.equalsIgnoreCase("mp4") ||
                fileExt.equalsIgnoreCase("mov") ||
                fileExt.equalsIgnoreCase("m4v")) {
            isViewable = true;
        }
        return isViewable;
    }

    public static boolean isAudioFile(String fileExt) {
        boolean isViewable = false;
        if (fileExt == null || fileExt.length() == 0) {
            return false;
        }

        if (fileExt.equalsIgnoreCase("mp3") ||
                fileExt.equalsIgnoreCase("m4a")) {
            isViewable = true;
        }
        return isViewable;
    }

    public static boolean isImageFile(String fileExt) {
        boolean isViewable = false;
        if (fileExt == null || fileExt.length() == 0) {
            return false;
        }

        final String mimeType = getMimeType(fileExt);

        // Any type containing "image/" counts, so this check follows whatever image types the
        // table lists.
        if (!StringUtils.isEmpty(mimeType) && mimeType.contains("image/")) {
            isViewable = true;
        }
        return isViewable;
    }

    public static boolean isPdfFile(String fileExt) {
        boolean isViewable = false;
        if (fileExt == null || fileExt.length() == 0) {
            return false;
        }
        if (fileExt.equalsIgnoreCase("pdf")) {
            isViewable = true;
        }
        return isViewable;
    }
}
