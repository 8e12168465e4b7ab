package com.belrazo.binder.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A pad to sign on: the touches given to touchDown, touchMove and touchUp draw strokes in one
 * color and width. The strokes can be read back as points and drawn again, and the signature
 * taken as a bitmap cut to the strokes' bounds.
 */
public class MXSignatureView extends View {

    private final List<List<PointF>> strokes = new ArrayList<List<PointF>>();
    private List<PointF> currentStroke;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public MXSignatureView(Context context) {
        super(context);
        init();
    }

    public MXSignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MXSignatureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(4);
    }

    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
        invalidate();
    }

    public float getStrokeWidth() {
        return paint.getStrokeWidth();
    }

    public void setStrokeColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public int getStrokeColor() {
        return paint.getColor();
    }

    public boolean touchDown(MotionEvent event) {
        currentStroke = new ArrayList<PointF>();
        currentStroke.add(new PointF(event.getX(), event.getY()));
        strokes.add(currentStroke);
        invalidate();
        return true;
    }

    public boolean touchMove(MotionEvent event) {
        if (currentStroke == null) {
            return false;
        }
        for (int i = 0; i < event.getHistorySize(); i++) {
            currentStroke.add(new PointF(event.getHistoricalX(i), event.getHistoricalY(i)));
        }
        currentStroke.add(new PointF(event.getX(), event.getY()));
        invalidate();
        return true;
    }

    public boolean touchUp(MotionEvent event) {
        if (currentStroke == null) {
            return false;
        }
        currentStroke.add(new PointF(event.getX(), event.getY()));
        currentStroke = null;
        invalidate();
        return true;
    }

    /** Wipes the pad. */
    public void clear() {
        strokes.clear();
        currentStroke = null;
        invalidate();
    }

    /** The strokes drawn, each a list of points (copies). */
    public List<List<PointF>> getAllPoints() {
        List<List<PointF>> copy = new ArrayList<List<PointF>>(strokes.size());
        for (List<PointF> stroke : strokes) {
            List<PointF> points = new ArrayList<PointF>(stroke.size());
            for (PointF p : stroke) {
                points.add(new PointF(p.x, p.y));
            }
            copy.add(points);
        }
        return copy;
    }

    /** Draws these strokes, in this color and width, in place of what the pad shows. */
    public void setPoints(List<List<PointF>> points, int color, int width) {
        strokes.clear();
        currentStroke = null;
        if (points != null) {
            for (List<PointF> stroke : points) {
                List<PointF> copy = new ArrayList<PointF>(stroke.size());
                for (PointF p : stroke) {
                    copy.add(new PointF(p.x, p.y));
                }
                strokes.add(copy);
            }
        }
        paint.setColor(color);
        paint.setStrokeWidth(width);
        invalidate();
    }

    public boolean isEmpty() {
        return strokes.isEmpty();
    }

    private void drawStrokes(Canvas canvas) {
        for (List<PointF> stroke : strokes) {
            if (stroke.isEmpty()) {
                continue;
            }
            PointF first = stroke.get(0);
            if (stroke.size() == 1) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(first.x, first.y, paint.getStrokeWidth() / 2f, paint);
                paint.setStyle(Paint.Style.STROKE);
                continue;
            }
            path.reset();
            path.moveTo(first.x, first.y);
            for (int i = 1; i < stroke.size(); i++) {
                PointF prev = stroke.get(i - 1);
                PointF p = stroke.get(i);
                // smooth the line through the midpoints
                path.quadTo(prev.x, prev.y, (prev.x + p.x) / 2f, (prev.y + p.y) / 2f);
            }
            PointF last = stroke.get(stroke.size() - 1);
            path.lineTo(last.x, last.y);
            canvas.drawPath(path, paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawStrokes(canvas);
    }

    /** The signature on a transparent bitmap cut to the strokes' bounds; null when nothing is drawn. */
    public Bitmap getSignatureBitmap() {
        RectF bounds = null;
        for (List<PointF> stroke : strokes) {
            for (PointF p : stroke) {
                if (bounds == null) {
                    bounds = new RectF(p.x, p.y, p.x, p.y);
                } else {
                    bounds.union(p.x, p.y);
                }
            }
        }
        if (bounds == null) {
            return null;
        }
        float margin = paint.getStrokeWidth();
        bounds.inset(-margin, -margin);
        int width = Math.max(1, Math.round(bounds.width()));
        int height = Math.max(1, Math.round(bounds.height()));
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            return null;
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-bounds.left, -bounds.top);
        drawStrokes(canvas);
        return bitmap;
    }
}
