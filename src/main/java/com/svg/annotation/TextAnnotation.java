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
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.Map;

/**
 * Text: a <text> at a baseline point, or a <textArea> wrapped in its box. Font and color come
 * from the style (font-family, font-size, font-weight, font-style, text-align, fill).
 */
public class TextAnnotation extends AnnotationItem {
    private String text;

    public TextAnnotation(String tagName, Map<String, String> attributes, String text) {
        super(tagName, attributes);
        this.text = text != null ? text : "";
    }

    @Override
    public ItemType getType() {
        return ItemType.svgText;
    }

    private boolean isArea() {
        return "textArea".equals(tagName) || attributes.containsKey("width");
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text != null ? text : "";
    }

    public float getX() {
        return getFloat("x", 0);
    }

    public void setX(float x) {
        setFloat("x", x);
    }

    public float getY() {
        return getFloat("y", 0);
    }

    public void setY(float y) {
        setFloat("y", y);
    }

    public float getWidth() {
        return getFloat("width", 0);
    }

    public void setWidth(float width) {
        setFloat("width", width);
    }

    public float getHeight() {
        return getFloat("height", 0);
    }

    public void setHeight(float height) {
        setFloat("height", height);
    }

    public String getFontName() {
        return getStyleValue("font-family");
    }

    public float getFontSize() {
        return SvgStyle.parseLength(getStyleValue("font-size"), 16f);
    }

    /** The text color (fill), black when none is set. */
    public int getFontColor() {
        Integer color = SvgStyle.parseColor(getStyleValue("fill"));
        return color != null ? color : 0xff000000;
    }

    public Integer getColor() {
        return getFontColor();
    }

    public String getTextAlign() {
        String align = getStyleValue("text-align");
        return align != null ? align : "start";
    }

    public String getAlignment() {
        return getStyleValue("text-align");
    }

    public String getFontStyle() {
        String style = getStyleValue("font-style");
        return style != null ? style : "normal";
    }

    public boolean isBold() {
        String weight = getStyleValue("font-weight");
        if (weight == null) {
            return false;
        }
        return "bold".equals(weight) || "bolder".equals(weight) || SvgStyle.parseLength(weight, 400) >= 600;
    }

    public boolean isItalic() {
        String style = getStyleValue("font-style");
        return "italic".equals(style) || "oblique".equals(style);
    }

    private TextPaint newPaint() {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getFontColor());
        float opacity = SvgStyle.parseLength(getStyleValue("opacity"), 1f)
                * SvgStyle.parseLength(getStyleValue("fill-opacity"), 1f);
        paint.setAlpha(Math.round(((getFontColor() >>> 24) & 0xff) * Math.max(0f, Math.min(1f, opacity))));
        paint.setTextSize(getFontSize());
        int style = (isBold() ? Typeface.BOLD : 0) | (isItalic() ? Typeface.ITALIC : 0);
        String family = getFontName();
        paint.setTypeface(Typeface.create(family != null && !"null".equals(family) ? family : null, style));
        return paint;
    }

    private Layout.Alignment layoutAlignment() {
        String align = getTextAlign();
        if ("center".equals(align) || "middle".equals(align)) {
            return Layout.Alignment.ALIGN_CENTER;
        }
        if ("end".equals(align) || "right".equals(align)) {
            return Layout.Alignment.ALIGN_OPPOSITE;
        }
        return Layout.Alignment.ALIGN_NORMAL;
    }

    private StaticLayout newLayout(TextPaint paint) {
        int width = Math.max(1, (int) Math.ceil(getWidth()));
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(layoutAlignment()).build();
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (text.length() == 0) {
            return;
        }
        TextPaint paint = newPaint();
        if (isArea()) {
            canvas.save();
            canvas.translate(getX(), getY());
            newLayout(paint).draw(canvas);
            canvas.restore();
        } else {
            float y = getY();
            for (String line : text.split("\n", -1)) {
                canvas.drawText(line, getX(), y, paint);
                y += paint.getFontSpacing();
            }
        }
    }

    @Override
    protected RectF getLocalBounds() {
        if (isArea()) {
            return new RectF(getX(), getY(), getX() + getWidth(), getY() + getHeight());
        }
        TextPaint paint = newPaint();
        float width = 0;
        String[] lines = text.split("\n", -1);
        for (String line : lines) {
            width = Math.max(width, paint.measureText(line));
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        return new RectF(getX(), getY() + fm.ascent, getX() + width,
                getY() + fm.descent + paint.getFontSpacing() * (lines.length - 1));
    }

    @Override
    public void copyFrom(SvgElement other) {
        super.copyFrom(other);
        if (other instanceof TextAnnotation && other != this) {
            text = ((TextAnnotation) other).text;
        }
    }

    /** The text, its line breaks written as <tbreak/> in a textArea. */
    @Override
    protected String getInnerSvg() {
        String escaped = SvgStyle.escape(text);
        return isArea() ? escaped.replace("\n", "<tbreak/>") : escaped;
    }
}
