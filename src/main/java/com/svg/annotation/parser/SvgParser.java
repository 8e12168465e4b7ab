/*
 * The page annotation model (com.svg.annotation): the items an annotation layer of a page is made
 * of, read from and written back to the SVG that page elements store. The code names this
 * library under com.svg.annotation, com.annotation.model, com.annotation.svg and com.a.a; no
 * registry serves it, so it is written here from its callers. It lives with the app's sources, not
 * under stubs/, because each item keeps the app's PageElement it was read from.
 */
package com.svg.annotation.parser;

import android.util.Xml;

import com.svg.annotation.AnnotationItem;
import com.svg.annotation.FileAnnotation;
import com.svg.annotation.ShapeItem;
import com.svg.annotation.SvgDocument;
import com.svg.annotation.TagItem;
import com.svg.annotation.TextAnnotation;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the SVG a page element stores, a whole <svg> document or bare elements, into items:
 * groups, shapes, text and files. Elements that draw nothing (defs, title, metadata...) are
 * skipped.
 */
public final class SvgParser {
    private SvgParser() {
    }

    public static SvgDocument parse(String svg) throws XmlPullParserException, IOException {
        SvgDocument doc = new SvgDocument();
        if (svg == null) {
            return doc;
        }
        String text = svg.trim();
        while (text.startsWith("<?") || text.startsWith("<!")) {
            int end = text.indexOf('>');
            if (end == -1) {
                break;
            }
            text = text.substring(end + 1).trim();
        }
        if (!text.startsWith("<svg")) {
            text = "<svg>" + text + "</svg>";
        }
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(text));
        int event = parser.next();
        while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
            event = parser.next();
        }
        if (event == XmlPullParser.END_DOCUMENT) {
            return doc;
        }
        Map<String, String> rootAttributes = attributes(parser);
        doc.setWidth(length(rootAttributes.get("width")));
        doc.setHeight(length(rootAttributes.get("height")));
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                AnnotationItem item = readElement(parser);
                if (item != null) {
                    doc.addElement(item);
                }
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return doc;
    }

    private static float length(String value) {
        if (value == null) {
            return 0;
        }
        StringBuilder digits = new StringBuilder();
        for (char c : value.trim().toCharArray()) {
            if (Character.isDigit(c) || c == '.' || c == '-') {
                digits.append(c);
            } else {
                break;
            }
        }
        try {
            return digits.length() > 0 ? Float.parseFloat(digits.toString()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> attributes(XmlPullParser parser) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        return map;
    }

    /** Reads the element the parser is on, up to its end tag; null for one that draws nothing. */
    private static AnnotationItem readElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        String name = parser.getName();
        Map<String, String> attrs = attributes(parser);
        if ("g".equals(name) || "a".equals(name)) {
            TagItem group = new TagItem(name, attrs);
            int event;
            while ((event = parser.next()) != XmlPullParser.END_TAG) {
                if (event == XmlPullParser.START_TAG) {
                    AnnotationItem child = readElement(parser);
                    if (child != null) {
                        group.addChild(child);
                    }
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("Unclosed <" + name + ">");
                }
            }
            return group;
        }
        if ("text".equals(name) || "textArea".equals(name)) {
            StringBuilder sb = new StringBuilder();
            readText(parser, sb);
            return new TextAnnotation(name, attrs, sb.toString());
        }
        if ("path".equals(name) || "line".equals(name) || "polyline".equals(name) || "polygon".equals(name)
                || "rect".equals(name) || "circle".equals(name) || "ellipse".equals(name)) {
            skip(parser);
            return new ShapeItem(name, attrs);
        }
        if ("image".equals(name) || "audio".equals(name)) {
            skip(parser);
            return new FileAnnotation(name, attrs);
        }
        skip(parser);
        return null;
    }

    /** The text inside a text element; <tbreak/> is a line break, <tspan> text is kept. */
    private static void readText(XmlPullParser parser, StringBuilder sb) throws XmlPullParserException, IOException {
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.TEXT) {
                sb.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                if ("tbreak".equals(parser.getName())) {
                    sb.append('\n');
                    skip(parser);
                } else {
                    readText(parser, sb);
                }
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unclosed text element");
            }
        }
    }

    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unclosed element");
            }
        }
    }
}
