/*
 * Represents a text annotation: it keeps the text, font name, bounds, alignment, weight and style.
 * When an annotation object is attached, setText and setBounds push their values into it as a
 * TextAnnotation. Line width carries the font size here: loadFrom fills it from the annotation's
 * font size, and getStyle writes it out as font-size. toSvg returns the attached annotation's SVG
 * when there is one. Otherwise it builds a textArea element from the bounds, getStyle and the
 * escaped text.
 */
package com.belrazo.binder.c;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.svg.annotation.AnnotationItem;
import com.svg.annotation.TextAnnotation;

import java.util.ArrayList;
import java.util.Hashtable;

public class Request
        extends Comment
{
    private Rect bounds;
    private String fontName;
    private String text;
    /**
     * getStyle writes these three strings out exactly as they are. loadFrom overwrites textAlign
     * and fontStyle from the annotation but leaves fontWeight unchanged.
     */
    public String textAlign = "start";
    public String fontWeight = "normal";
    public String fontStyle = "normal";

    public void setFontName(String fontName)
    {
        this.fontName = fontName;
    }

    public String getFontName()
    {
        return this.fontName;
    }

    public void setText(String text)
    {
        this.text = text;
        // The attached annotation is cast to TextAnnotation, so any other annotation type makes
        // this throw ClassCastException.
        if (this.annotation != null) {
            ((TextAnnotation)this.annotation).setText(this.text);
        }
    }

    public String getText()
    {
        return this.text;
    }

    /**
     * bounds is read whenever an annotation is attached, so passing null then throws.
     */
    public void setBounds(Rect bounds)
    {
        this.bounds = bounds;
        if (this.annotation != null)
        {
            TextAnnotation textAnnotation = (TextAnnotation)this.annotation;
            // Rect edges become position plus size: Rect(10, 5, 110, 25) gives x 10, y 5, width
            // 100, height 20.
            textAnnotation.setX(bounds.left);
            textAnnotation.setY(bounds.top);
            textAnnotation.setHeight(bounds.height());
            textAnnotation.setWidth(bounds.width());
        }
    }

    public Rect getBounds()
    {
        return this.bounds;
    }

    @Override
    public RectF getFrame()
    {
        // The first item's bounds take priority over the stored Rect. With no items and no bounds
        // the frame is an empty RectF at the origin.
        if (getItems().size() > 0) {
            return getItems().get(0).getBounds();
        }
        if (this.bounds == null) {
            return new RectF();
        }
        return new RectF(this.bounds);
    }

    @Override
    public void setAttributes(Hashtable<String, Object> attributes)
    {
        super.setAttributes(attributes);
        // Each value is optional but is cast without a check, so a present value of the wrong type
        // throws ClassCastException. The font weight entry is stored as the line width.
        Object value = attributes.get("kBinderAnnotFontColorKey");
        if (value != null) {
            setColor((Integer)value);
        }
        value = attributes.get("kBinderAnnotFontWeightKey");
        if (value != null) {
            setLineWidth((float)((Integer)value).intValue());
        }
        value = attributes.get("kBinderAnnotFontNameKey");
        if (value != null) {
            setFontName((String)value);
        }
    }

    @Override
    public void loadFrom(AnnotationItem item)
    {
        super.loadFrom(item);
        if ((item instanceof TextAnnotation))
        {
            TextAnnotation textAnnotation = (TextAnnotation)item;
            this.text = textAnnotation.getText();
            this.fontName = textAnnotation.getFontName();
            setColor(textAnnotation.getFontColor());
            setLineWidth(textAnnotation.getFontSize());
            this.textAlign = textAnnotation.getTextAlign();
            // Each coordinate is truncated to int before adding, so x 10.7, y 5.2, width 100.9,
            // height 20 gives Rect(10, 5, 110, 25).
            this.bounds = new Rect((int)textAnnotation.getX(), (int)textAnnotation.getY(), (int)textAnnotation.getWidth() + (int)textAnnotation.getX(), (int)textAnnotation.getHeight() + (int)textAnnotation.getY());
            this.fontStyle = textAnnotation.getFontStyle();
        }
    }

    @Override
    public String getStyle()
    {
        // Alpha is divided by 255 for stroke-opacity, so 255 prints 1.000000. The line width is
        // cast to int for font-size, so 12.9 prints 12.
        float f1 = getAlpha();
        return new StringBuffer().append(String.format("style=\"fill:%s;stroke:%s;stroke-opacity:%f;font-family:%s;font-weight:%s;font-style:%s;font-size:%d;text-align:%s\"", new Object[] { ColorUtil.toCssColor(getColor()), "none", Float.valueOf(f1 / 255.0F), getFontName(), this.fontWeight, this.fontStyle, Integer.valueOf((int)getLineWidth()), this.textAlign })).toString();
    }

    @Override
    public boolean isEditable()
    {
        return true;
    }

    @Override
    public String toSvg()
    {
        // An attached annotation supplies the whole output, and the fields below are ignored.
        Object localObject = this.annotation;
        if (localObject != null) {
            return this.annotation.getSvg();
        }
        // A missing Rect is replaced in the field itself with an empty one, so later getBounds
        // calls return a zero-size Rect rather than null.
        if (this.bounds == null) {
            this.bounds = new Rect();
        }
        localObject = new StringBuffer();
        ((StringBuffer)localObject).append(String.format("<textArea x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" ", new Object[] { Integer.valueOf(this.bounds.left), Integer.valueOf(this.bounds.top), Integer.valueOf(this.bounds.right - this.bounds.left), Integer.valueOf(this.bounds.bottom - this.bounds.top) }));
        ((StringBuffer)localObject).append(getStyle());
        ((StringBuffer)localObject).append(">");
        // Text is escaped for XML 1.0 before it is inserted. Null or empty text leaves the element
        // with no content.
        if (!TextUtils.isEmpty(this.text)) {
            ((StringBuffer)localObject).append(org.apache.commons.lang3.StringEscapeUtils.escapeXml10(this.text));
        }
        ((StringBuffer)localObject).append("</textArea>");
        return ((StringBuffer)localObject).toString();
    }

    @Override
    public boolean hasContent()
    {
        return (this.text != null) && (this.text.length() > 0);
    }

    @Override
    public ToolType getToolType()
    {
        return ToolType.Text;
    }

    @Override
    public void draw(Canvas canvas)
    {
        ArrayList<AnnotationItem> items = getItems();
        // A null or empty item list draws nothing. This Request's own text and bounds are never
        // painted here.
        if ((items != null) && (items.size() > 0)) {
            for (AnnotationItem item : items)
            {
                // Draw each item unselected, then restore its selection state
                boolean bool = item.isSelected();
                item.setSelected(false);
                item.draw(canvas);
                item.setSelected(bool);
            }
        }
    }
}
