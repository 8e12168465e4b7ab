package com.belrazo.binder.util;

import java.util.HashMap;

/**
 * File extension (lower case, without the dot) to MIME type, for MimeTypes.
 */
class MimeTypeTable extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    MimeTypeTable() {
        put("pdf", "application/pdf");
        put("doc", "application/msword");
        put("dot", "application/msword");
        put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        put("xls", "application/vnd.ms-excel");
        put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        put("ppt", "application/vnd.ms-powerpoint");
        put("pps", "application/vnd.ms-powerpoint");
        put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        put("rtf", "application/rtf");
        put("csv", "text/csv");
        put("txt", "text/plain");
        put("log", "text/plain");
        put("h", "text/plain");
        put("c", "text/plain");
        put("cpp", "text/plain");
        put("m", "text/plain");
        put("html", "text/html");
        put("htm", "text/html");
        put("shtml", "text/html");
        put("css", "text/css");
        put("js", "application/javascript");
        put("xml", "text/xml");
        put("json", "application/json");
        put("jpg", "image/jpeg");
        put("jpeg", "image/jpeg");
        put("png", "image/png");
        put("gif", "image/gif");
        put("bmp", "image/bmp");
        put("webp", "image/webp");
        put("svg", "image/svg+xml");
        put("mp3", "audio/mpeg");
        put("m4a", "audio/mp4");
        put("wav", "audio/x-wav");
        put("mp4", "video/mp4");
        put("m4v", "video/x-m4v");
        put("mov", "video/quicktime");
        put("3gp", "video/3gpp");
        put("zip", "application/zip");
    }
}
