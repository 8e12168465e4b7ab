package com.belrazo.binder.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belrazo.binder.annotation.AnnotationType;
import com.belrazo.binder.board.BasePage;
import com.belrazo.binder.board.PageElement;
import com.belrazo.binder.c.Comment;
import com.belrazo.binder.c.ToolType;
import com.belrazo.binder.c.UndoRedoStateHub;
import com.svg.annotation.AnnotationItem;
import com.svg.annotation.parser.SvgParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The layer the user draws on above an SVG page. While an element is edited here the page hides
 * its own copy of it; strokes drawn but not yet known to the server are kept as cached products
 * until the page receives their elements.
 */
public class DrawView extends View {
    private final List<Comment> cachedProducts = new ArrayList<Comment>();
    private PageElement editingElement;
    /** The page this layer draws on: its page, element layer and display matrix. */
    private PageLayerView layer;
    /** The stroke being drawn, in page units. */
    private final List<PointF> points = new ArrayList<PointF>();
    /** The item the select tool moves. */
    private AnnotationItem moving;

    public DrawView(Context context) {
        super(context);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayer(PageLayerView layer) {
        this.layer = layer;
    }

    public void setEditingElement(PageElement element) {
        this.editingElement = element;
        invalidate();
    }

    /**
     * True for the element being edited, matched by element id.
     */
    public boolean isEditingElement(PageElement element) {
        if (editingElement == null || element == null) {
            return false;
        }
        return editingElement == element || editingElement.getElementId() == element.getElementId();
    }

    public List<Comment> getCachedProducts() {
        return cachedProducts;
    }

    /**
     * While a drawing tool is chosen, touches draw the tool's shape on the page; a stroke that ends
     * becomes a page element. Other tools (signature, text, picture, bubble) have editors of their
     * own and leave the touches to the page.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        AnnotationType type = EditorState.getInstance().getAnnotationType();
        if (!EditorState.getInstance().isEditMode() || layer == null || layer.page == null || !isDrawingTool(type)) {
            return false;
        }
        PointF p = toPage(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                points.clear();
                points.add(p);
                if (type == AnnotationType.Select) {
                    moving = itemAt(p);
                } else if (type == AnnotationType.Eraser) {
                    erase(p);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                points.add(p);
                if (type == AnnotationType.Eraser) {
                    erase(p);
                }
                break;
            case MotionEvent.ACTION_UP:
                points.add(p);
                if (type == AnnotationType.Select) {
                    move();
                } else if (type != AnnotationType.Eraser) {
                    send(type);
                }
                points.clear();
                break;
            case MotionEvent.ACTION_CANCEL:
                points.clear();
                moving = null;
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    static boolean isDrawingTool(AnnotationType type) {
        return type == AnnotationType.Line || type == AnnotationType.ArrowLine || type == AnnotationType.Rect
                || type == AnnotationType.Ellipse || type == AnnotationType.Highlight || type == AnnotationType.Points
                || type == AnnotationType.Eraser || type == AnnotationType.Select;
    }

    /** Screen to page units, through the inverse of the page's display matrix. */
    private PointF toPage(float x, float y) {
        float[] pt = {x, y};
        Matrix inverse = new Matrix();
        if (layer.getCurrentDisplayMatrix().invert(inverse)) {
            inverse.mapPoints(pt);
        }
        return new PointF(pt[0], pt[1]);
    }

    /** The stroke in the tool's shape goes to the page as a new element, and shows here until it is back. */
    private void send(AnnotationType type) {
        Stroke stroke = new Stroke(type, points, EditorState.getInstance().getColor(), EditorState.getInstance().getStrokeWidth());
        String svg = stroke.toSvg();
        if (svg == null) {
            return;
        }
        String id = layer.page.createPageElementId(svg);
        if (id != null) {
            try {
                stroke.getItems().addAll(SvgParser.parse(svg).getElements());
            } catch (Exception e) {
                // the element went up; it shows once the page has it
            }
            stroke.setElementId(id);
            UndoRedoStateHub.getInstance().addKey(id);
            cachedProducts.add(stroke);
        }
    }

    /** The topmost shown item under p, or null. */
    private AnnotationItem itemAt(PointF p) {
        List<AnnotationItem> items = layer.elementLayer.getAllSvgElements();
        for (int i = items.size() - 1; i >= 0; i--) {
            AnnotationItem item = items.get(i);
            if (!item.isDeleted() && item.getPageElement() != null && item.getTouchBounds().contains(p.x, p.y)) {
                return item;
            }
        }
        return null;
    }

    /** The eraser takes the element of the item under p off the page. */
    private void erase(PointF p) {
        AnnotationItem item = itemAt(p);
        if (item != null) {
            item.setDeleted(true);
            layer.page.deletePageElement(item.getPageElement());
            layer.elementLayer.elementDeleted(item);
        }
    }

    /** The select tool moved its item by the drag: the item's element is updated with it. */
    private void move() {
        if (moving != null && points.size() > 1) {
            PointF from = points.get(0);
            PointF to = points.get(points.size() - 1);
            String transform = moving.getAttribute("transform");
            moving.setAttribute("transform", "translate(" + number(to.x - from.x) + "," + number(to.y - from.y) + ")"
                    + (transform == null ? "" : " " + transform));
            layer.page.updatePageElementSvgTag(moving.getPageElement(), moving.getSvg());
            layer.elementLayer.invalidate();
        }
        moving = null;
    }

    /**
     * Draws, in page units, the stroke being drawn and the strokes whose elements the page has not
     * received yet; a stroke whose element has arrived is the page's to draw from then on.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (layer == null) {
            return;
        }
        canvas.save();
        canvas.concat(layer.getCurrentDisplayMatrix());
        for (Iterator<Comment> it = cachedProducts.iterator(); it.hasNext(); ) {
            Comment product = it.next();
            if (product.getPageElement() != null) {
                it.remove();
            } else {
                product.draw(canvas);
            }
        }
        AnnotationType type = EditorState.getInstance().getAnnotationType();
        if (points.size() > 1 && type != AnnotationType.Select && type != AnnotationType.Eraser) {
            String svg = new Stroke(type, points, EditorState.getInstance().getColor(), EditorState.getInstance().getStrokeWidth()).toSvg();
            try {
                for (AnnotationItem item : SvgParser.parse(svg).getElements()) {
                    item.draw(canvas);
                }
            } catch (Exception e) {
                // nothing to show for this stroke
            }
        }
        canvas.restore();
    }

    static String number(float value) {
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * A stroke of a drawing tool, as the SVG of the element it is stored as: a line, an arrow (a
     * path of the line and its head), a rectangle or an ellipse from the first point to the last,
     * or a polyline through all points (the pen, and the highlighter at half opacity).
     */
    static class Stroke extends Comment {
        private final AnnotationType type;
        private final List<PointF> points;

        Stroke(AnnotationType type, List<PointF> points, int color, int width) {
            this.type = type;
            this.points = new ArrayList<PointF>(points);
            setColor(color);
            setLineWidth(width);
            if (type == AnnotationType.Highlight) {
                setAlpha(128);
            }
        }

        @Override
        public String toSvg() {
            if (points.isEmpty()) {
                return null;
            }
            PointF a = points.get(0);
            PointF b = points.get(points.size() - 1);
            String style = String.format(Locale.US, "style=\"fill:none;stroke:#%06x;stroke-opacity:%.2f;stroke-width:%d;stroke-linecap:round;stroke-linejoin:round\"",
                    getColor() & 0xffffff, getAlpha() / 255f, (int) getLineWidth());
            switch (type) {
                case Line:
                    return "<line x1=\"" + number(a.x) + "\" y1=\"" + number(a.y) + "\" x2=\"" + number(b.x) + "\" y2=\"" + number(b.y) + "\" " + style + "/>";
                case ArrowLine: {
                    double angle = Math.atan2(b.y - a.y, b.x - a.x);
                    float head = Math.max(10, getLineWidth() * 3);
                    float lx = (float) (b.x - head * Math.cos(angle - Math.PI / 6));
                    float ly = (float) (b.y - head * Math.sin(angle - Math.PI / 6));
                    float rx = (float) (b.x - head * Math.cos(angle + Math.PI / 6));
                    float ry = (float) (b.y - head * Math.sin(angle + Math.PI / 6));
                    return "<path d=\"M" + number(a.x) + " " + number(a.y) + " L" + number(b.x) + " " + number(b.y)
                            + " M" + number(lx) + " " + number(ly) + " L" + number(b.x) + " " + number(b.y) + " L" + number(rx) + " " + number(ry)
                            + "\" " + style + "/>";
                }
                case Rect: {
                    RectF r = new RectF(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y));
                    return "<rect x=\"" + number(r.left) + "\" y=\"" + number(r.top) + "\" width=\"" + number(r.width())
                            + "\" height=\"" + number(r.height()) + "\" " + style + "/>";
                }
                case Ellipse:
                    return "<ellipse cx=\"" + number((a.x + b.x) / 2) + "\" cy=\"" + number((a.y + b.y) / 2) + "\" rx=\""
                            + number(Math.abs(b.x - a.x) / 2) + "\" ry=\"" + number(Math.abs(b.y - a.y) / 2) + "\" " + style + "/>";
                case Points:
                case Highlight: {
                    StringBuilder sb = new StringBuilder("<polyline points=\"");
                    for (int i = 0; i < points.size(); i++) {
                        sb.append(i == 0 ? "" : " ").append(number(points.get(i).x)).append(',').append(number(points.get(i).y));
                    }
                    return sb.append("\" ").append(style).append("/>").toString();
                }
                default:
                    return null;
            }
        }

        @Override
        public ToolType getToolType() {
            return null;
        }
    }
}
