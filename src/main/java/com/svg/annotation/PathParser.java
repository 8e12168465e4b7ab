/*
 * The page annotation model (com.svg.annotation): the items an annotation layer of a page is made
 * of, read from and written back to the SVG that page elements store. The code names this
 * library under com.svg.annotation, com.annotation.model, com.annotation.svg and com.a.a; no
 * registry serves it, so it is written here from its callers. It lives with the app's sources, not
 * under stubs/, because each item keeps the app's PageElement it was read from.
 */
package com.svg.annotation;

import android.graphics.Path;

/** Turns SVG path data ("d") into a Path: moves, lines, curves and closes, absolute and relative. */
final class PathParser {
    private final String d;
    private int pos;

    private PathParser(String d) {
        this.d = d;
    }

    static void parse(String d, Path path) {
        if (d != null) {
            new PathParser(d).run(path);
        }
    }

    private void run(Path path) {
        float x = 0, y = 0, startX = 0, startY = 0;
        float lastCtrlX = 0, lastCtrlY = 0;
        char cmd = 0, prev = 0;
        while (true) {
            skipSeparators();
            if (pos >= d.length()) {
                break;
            }
            char c = d.charAt(pos);
            if (Character.isLetter(c) && c != 'e' && c != 'E') {
                cmd = c;
                pos++;
            } else if (cmd == 0) {
                break;
            }
            boolean rel = Character.isLowerCase(cmd);
            float ox = rel ? x : 0, oy = rel ? y : 0;
            switch (Character.toUpperCase(cmd)) {
                case 'M': {
                    x = ox + number(); y = oy + number();
                    path.moveTo(x, y);
                    startX = x; startY = y;
                    cmd = rel ? 'l' : 'L';
                    break;
                }
                case 'L':
                    x = ox + number(); y = oy + number();
                    path.lineTo(x, y);
                    break;
                case 'H':
                    x = ox + number();
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = oy + number();
                    path.lineTo(x, y);
                    break;
                case 'C': {
                    float x1 = ox + number(), y1 = oy + number();
                    float x2 = ox + number(), y2 = oy + number();
                    x = ox + number(); y = oy + number();
                    path.cubicTo(x1, y1, x2, y2, x, y);
                    lastCtrlX = x2; lastCtrlY = y2;
                    break;
                }
                case 'S': {
                    boolean smooth = "CcSs".indexOf(prev) >= 0;
                    float x1 = smooth ? 2 * x - lastCtrlX : x, y1 = smooth ? 2 * y - lastCtrlY : y;
                    float x2 = ox + number(), y2 = oy + number();
                    x = ox + number(); y = oy + number();
                    path.cubicTo(x1, y1, x2, y2, x, y);
                    lastCtrlX = x2; lastCtrlY = y2;
                    break;
                }
                case 'Q': {
                    float x1 = ox + number(), y1 = oy + number();
                    x = ox + number(); y = oy + number();
                    path.quadTo(x1, y1, x, y);
                    lastCtrlX = x1; lastCtrlY = y1;
                    break;
                }
                case 'T': {
                    boolean smooth = "QqTt".indexOf(prev) >= 0;
                    float x1 = smooth ? 2 * x - lastCtrlX : x, y1 = smooth ? 2 * y - lastCtrlY : y;
                    x = ox + number(); y = oy + number();
                    path.quadTo(x1, y1, x, y);
                    lastCtrlX = x1; lastCtrlY = y1;
                    break;
                }
                case 'A': {
                    // Radii, rotation and flags are read; the arc is drawn as a straight segment.
                    number(); number(); number(); number(); number();
                    x = ox + number(); y = oy + number();
                    path.lineTo(x, y);
                    break;
                }
                case 'Z':
                    path.close();
                    x = startX; y = startY;
                    break;
                default:
                    return;
            }
            prev = cmd;
            if (Character.toUpperCase(cmd) == 'Z') {
                cmd = 0;
            }
        }
    }

    private void skipSeparators() {
        while (pos < d.length()) {
            char c = d.charAt(pos);
            if (c == ' ' || c == ',' || c == '\n' || c == '\r' || c == '\t') {
                pos++;
            } else {
                break;
            }
        }
    }

    private float number() {
        skipSeparators();
        int start = pos;
        if (pos < d.length() && (d.charAt(pos) == '-' || d.charAt(pos) == '+')) {
            pos++;
        }
        boolean dot = false;
        while (pos < d.length()) {
            char c = d.charAt(pos);
            if (Character.isDigit(c)) {
                pos++;
            } else if (c == '.' && !dot) {
                dot = true;
                pos++;
            } else if ((c == 'e' || c == 'E') && pos > start) {
                pos++;
                if (pos < d.length() && (d.charAt(pos) == '-' || d.charAt(pos) == '+')) {
                    pos++;
                }
            } else {
                break;
            }
        }
        if (start == pos) {
            throw new IllegalArgumentException("Bad path data at " + pos + ": " + d);
        }
        return Float.parseFloat(d.substring(start, pos));
    }
}
