/*
 * The page annotation model (com.svg.annotation): the items an annotation layer of a page is made
 * of, read from and written back to the SVG that page elements store. The code names this
 * library under com.svg.annotation, com.annotation.model, com.annotation.svg and com.a.a; no
 * registry serves it, so it is written here from its callers. It lives with the app's sources, not
 * under stubs/, because each item keeps the app's PageElement it was read from.
 */
package com.svg.annotation;

import android.graphics.Color;
import android.graphics.Matrix;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reading and writing SVG attribute values: styles, colors, lengths, transforms. */
final class SvgStyle {
    private static final Pattern TRANSFORM = Pattern.compile("(matrix|translate|scale|rotate|skewX|skewY)\\s*\\(([^)]*)\\)");
    private static final Pattern NUMBER = Pattern.compile("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

    private SvgStyle() {
    }

    /** "a:b;c:d" as an ordered map. */
    static Map<String, String> parseStyle(String style) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (style == null) {
            return map;
        }
        for (String part : style.split(";")) {
            int colon = part.indexOf(':');
            if (colon > 0) {
                map.put(part.substring(0, colon).trim(), part.substring(colon + 1).trim());
            }
        }
        return map;
    }

    static String formatStyle(Map<String, String> style) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : style.entrySet()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(entry.getKey()).append(':').append(entry.getValue());
        }
        return sb.toString();
    }

    /** A color value (#rgb, #rrggbb, #aarrggbb, rgb(r,g,b), a color name) as ARGB; null for none or unreadable. */
    static Integer parseColor(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        if (v.length() == 0 || "none".equalsIgnoreCase(v) || "transparent".equalsIgnoreCase(v)) {
            return null;
        }
        try {
            if (v.startsWith("#") && v.length() == 4) {
                char r = v.charAt(1), g = v.charAt(2), b = v.charAt(3);
                return Color.parseColor("#" + r + r + g + g + b + b);
            }
            if (v.toLowerCase(Locale.US).startsWith("rgb")) {
                Matcher m = NUMBER.matcher(v);
                int[] c = new int[4];
                int n = 0;
                while (m.find() && n < 4) {
                    float f = Float.parseFloat(m.group());
                    c[n] = (int) (n == 3 ? f * 255 : f);
                    n++;
                }
                return Color.argb(n == 4 ? c[3] : 255, c[0], c[1], c[2]);
            }
            return Color.parseColor(v);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** #rrggbb of a color (its alpha goes to an opacity value). */
    static String formatColor(int color) {
        return String.format(Locale.US, "#%06x", color & 0xffffff);
    }

    /** A length or number ("12", "12px", "1.5e2"); the default when missing or unreadable. */
    static float parseLength(String value, float defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        Matcher m = NUMBER.matcher(value);
        if (m.find()) {
            try {
                return Float.parseFloat(m.group());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    static float[] parseNumbers(String value) {
        if (value == null) {
            return new float[0];
        }
        Matcher m = NUMBER.matcher(value);
        float[] out = new float[16];
        int n = 0;
        while (m.find()) {
            if (n == out.length) {
                float[] bigger = new float[n * 2];
                System.arraycopy(out, 0, bigger, 0, n);
                out = bigger;
            }
            out[n++] = Float.parseFloat(m.group());
        }
        float[] result = new float[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }

    static String formatNumber(float value) {
        if (value == (long) value) {
            return Long.toString((long) value);
        }
        return String.format(Locale.US, "%.3f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /** An SVG transform list as a Matrix (identity for none). */
    static Matrix parseTransform(String value) {
        Matrix matrix = new Matrix();
        if (value == null) {
            return matrix;
        }
        Matcher m = TRANSFORM.matcher(value);
        while (m.find()) {
            float[] a = parseNumbers(m.group(2));
            Matrix step = new Matrix();
            String op = m.group(1);
            if ("matrix".equals(op) && a.length >= 6) {
                step.setValues(new float[] { a[0], a[2], a[4], a[1], a[3], a[5], 0, 0, 1 });
            } else if ("translate".equals(op) && a.length >= 1) {
                step.setTranslate(a[0], a.length > 1 ? a[1] : 0);
            } else if ("scale".equals(op) && a.length >= 1) {
                step.setScale(a[0], a.length > 1 ? a[1] : a[0]);
            } else if ("rotate".equals(op) && a.length >= 1) {
                if (a.length >= 3) {
                    step.setRotate(a[0], a[1], a[2]);
                } else {
                    step.setRotate(a[0]);
                }
            } else if ("skewX".equals(op) && a.length >= 1) {
                step.setSkew((float) Math.tan(Math.toRadians(a[0])), 0);
            } else if ("skewY".equals(op) && a.length >= 1) {
                step.setSkew(0, (float) Math.tan(Math.toRadians(a[0])));
            }
            matrix.preConcat(step);
        }
        return matrix;
    }

    static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
