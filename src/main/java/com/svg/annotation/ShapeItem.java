/*
 * The page annotation model (com.svg.annotation): the items an annotation layer of a page is made
 * of, read from and written back to the SVG that page elements store. The code names this
 * library under com.svg.annotation, com.annotation.model, com.annotation.svg and com.a.a; no
 * registry serves it, so it is written here from its callers. It lives with the app's sources, not
 * under stubs/, because each item keeps the app's PageElement it was read from.
 */
package com.svg.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.Map;

/**
 * A drawn shape: path, line, polyline, polygon, rect, circle or ellipse, painted with its fill and
 * stroke as SVG defines them (fill black and no stroke unless set).
 */
public class ShapeItem extends AnnotationItem {
    private Path path;

    public ShapeItem(String tagName, Map<String, String> attributes) {
        super(tagName, attributes);
    }

    @Override
    public ItemType getType() {
        if ("path".equals(tagName)) return ItemType.svgPath;
        if ("line".equals(tagName)) return ItemType.svgLine;
        if ("polyline".equals(tagName)) return ItemType.svgPolyline;
        if ("polygon".equals(tagName)) return ItemType.svgPolygon;
        if ("rect".equals(tagName)) return ItemType.svgRect;
        if ("circle".equals(tagName)) return ItemType.svgCircle;
        return ItemType.svgEllipse;
    }

    @Override
    protected void contentChanged() {
        path = null;
    }

    /** The shape's outline in its own coordinates. */
    public Path getPath() {
        if (path == null) {
            path = buildPath();
        }
        return path;
    }

    private Path buildPath() {
        Path p = new Path();
        if ("path".equals(tagName)) {
            try {
                PathParser.parse(attributes.get("d"), p);
            } catch (IllegalArgumentException e) {
                // Path data that can't be read ends the path where the error is.
            }
        } else if ("line".equals(tagName)) {
            p.moveTo(getFloat("x1", 0), getFloat("y1", 0));
            p.lineTo(getFloat("x2", 0), getFloat("y2", 0));
        } else if ("polyline".equals(tagName) || "polygon".equals(tagName)) {
            float[] pts = SvgStyle.parseNumbers(attributes.get("points"));
            for (int i = 0; i + 1 < pts.length; i += 2) {
                if (i == 0) {
                    p.moveTo(pts[i], pts[i + 1]);
                } else {
                    p.lineTo(pts[i], pts[i + 1]);
                }
            }
            if ("polygon".equals(tagName) && pts.length >= 4) {
                p.close();
            }
        } else if ("rect".equals(tagName)) {
            float x = getFloat("x", 0), y = getFloat("y", 0);
            RectF r = new RectF(x, y, x + getFloat("width", 0), y + getFloat("height", 0));
            float rx = getFloat("rx", getFloat("ry", 0));
            float ry = getFloat("ry", rx);
            if (rx > 0 || ry > 0) {
                p.addRoundRect(r, rx, ry, Path.Direction.CW);
            } else {
                p.addRect(r, Path.Direction.CW);
            }
        } else if ("circle".equals(tagName)) {
            p.addCircle(getFloat("cx", 0), getFloat("cy", 0), getFloat("r", 0), Path.Direction.CW);
        } else if ("ellipse".equals(tagName)) {
            float cx = getFloat("cx", 0), cy = getFloat("cy", 0);
            float rx = getFloat("rx", 0), ry = getFloat("ry", 0);
            p.addOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW);
        }
        return p;
    }

    public float getStrokeWidth() {
        return SvgStyle.parseLength(getStyleValue("stroke-width"), 1f);
    }

    /** The stroke color with its opacity, or null for no stroke. */
    public Integer getStrokeColor() {
        return withOpacity(SvgStyle.parseColor(getStyleValue("stroke")), "stroke-opacity");
    }

    /** The fill color with its opacity, or null for no fill. */
    public Integer getFillColor() {
        String fill = getStyleValue("fill");
        if (fill == null) {
            fill = "line".equals(tagName) ? "none" : "#000000";
        }
        return withOpacity(SvgStyle.parseColor(fill), "fill-opacity");
    }

    private Integer withOpacity(Integer color, String opacityName) {
        if (color == null) {
            return null;
        }
        float opacity = SvgStyle.parseLength(getStyleValue(opacityName), 1f)
                * SvgStyle.parseLength(getStyleValue("opacity"), 1f);
        int alpha = Math.round(((color >>> 24) & 0xff) * Math.max(0f, Math.min(1f, opacity)));
        return (color & 0xffffff) | (alpha << 24);
    }

    @Override
    protected void drawContent(Canvas canvas) {
        Path p = getPath();
        Integer fill = getFillColor();
        if (fill != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill);
            canvas.drawPath(p, paint);
        }
        Integer stroke = getStrokeColor();
        if (stroke != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(stroke);
            paint.setStrokeWidth(getStrokeWidth());
            String cap = getStyleValue("stroke-linecap");
            paint.setStrokeCap("round".equals(cap) ? Paint.Cap.ROUND : "square".equals(cap) ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
            String join = getStyleValue("stroke-linejoin");
            paint.setStrokeJoin("round".equals(join) ? Paint.Join.ROUND : "bevel".equals(join) ? Paint.Join.BEVEL : Paint.Join.MITER);
            canvas.drawPath(p, paint);
        }
    }

    @Override
    protected RectF getLocalBounds() {
        RectF bounds = new RectF();
        getPath().computeBounds(bounds, true);
        if (getStrokeColor() != null) {
            float half = getStrokeWidth() / 2;
            bounds.inset(-half, -half);
        }
        return bounds;
    }
}
