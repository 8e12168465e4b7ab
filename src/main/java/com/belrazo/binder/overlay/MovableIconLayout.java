/*
 * Positions a single icon at a point inside an absolute layout and sizes it from a base size times
 * a scale factor. The base size comes from setIconSize or from the drawable given to setIconResId,
 * and onMeasure forces the icon to exactly that size multiplied by scale. setPosition stores the
 * point, shows the icon and requests layout. onLayout then passes a copy of the point to an
 * AnnotationOverlayView parent, if there is one, and puts the icon's top-left there. The icon
 * starts hidden, and hide() hides it again until the next setPosition.
 */
package com.belrazo.binder.overlay;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.belrazo.binder.util.TextMetrics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MovableIconLayout extends AbsoluteLayout {
    private static Logger log = LoggerFactory.getLogger(MovableIconLayout.class);
    private final String className = MovableIconLayout.class.getSimpleName();
    protected ImageView iconView;
    private float scale = 1.0f;
    private Point position = new Point(0, 0);
    /**
     * Scratch point reused on every layout pass, so the stored position is not the object handed
     * to the parent.
     */
    private Point layoutPoint = new Point(0, 0);

    /**
     * Unscaled icon size that onMeasure derives the measured size from. The getter returns this
     * same object, so changes made through it take effect on the next measure.
     */
    private TextMetrics originalIconSize = new TextMetrics();

    public MovableIconLayout(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        iconView = new ImageView(super.getContext());
        addView(iconView);
        // The icon stays GONE until the first setPosition, so nothing shows before a position is
        // known.
        iconView.setVisibility(View.GONE);
    }

    public TextMetrics getOriginalIconSize() {
        return originalIconSize;
    }

    /**
     * Width goes into originalIconSize.width. The redraw is posted only when a value actually
     * changes. The new size is applied on the next measure.
     */
    public void setIconSize(int width, int height) {
        boolean dirty = false;
        if (iconView != null) {
            if (originalIconSize.width != width) {
                originalIconSize.width = width;
                dirty = true;
            }
            if (originalIconSize.height != height) {
                originalIconSize.height = height;
                dirty = true;
            }
            if (dirty) {
                iconView.postInvalidate();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (iconView != null) {
            // Both dimensions are forced with EXACTLY and the product is truncated: a 48x48 base
            // at scale 1.5 measures 72x72, and at scale 1.3 it measures 62x62 because 62.4 is cut
            // to 62.
            iconView.measure(
                    MeasureSpec.makeMeasureSpec((int) (originalIconSize.width * scale), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (originalIconSize.height * scale), MeasureSpec.EXACTLY));
        }
    }

    public void setIconResId(int resid) {
        if (iconView != null) {
            iconView.setImageResource(resid);
            Drawable drawable = iconView.getDrawable();

            if (drawable != null) {
                // This replaces whatever setIconSize stored. When the resource yields no drawable,
                // the previous size is kept.
                originalIconSize.width = drawable.getIntrinsicWidth();
                originalIconSize.height = drawable.getIntrinsicHeight();
            }
        }
    }

    /**
     * Setups the new view scale value.
     *
     * @param newscale
     *            the new scale to be set
     */
    public void setScale(float newscale) {
        scale = newscale;
        if (iconView != null) {
            // Layout is requested on the icon so the request travels up to this layout and
            // onMeasure recomputes the scaled size.
            iconView.requestLayout();
        }
    }

    /**
     * Sets the new position of the icon and makes it visible.
     */
    public void setPosition(int x, int y) {
        position.x = x;
        position.y = y;
        if (iconView != null) {
            if (iconView.getVisibility() != View.VISIBLE) {
                iconView.setVisibility(View.VISIBLE);
            }
            iconView.requestLayout();
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int w = iconView.getMeasuredWidth();
        int h = iconView.getMeasuredHeight();

        // The stored position is copied first, so notifyPointChanged receives the scratch copy
        // rather than the stored point.
        layoutPoint.set(position.x, position.y);
        adjustForParent(layoutPoint);

        l = layoutPoint.x;
        t = layoutPoint.y;

        iconView.layout(l, t, l + w, t + h);
    }

    void adjustForParent(Point layoutPoint) {
        ViewParent parent = super.getParent();

        if (parent instanceof AnnotationOverlayView) {
            AnnotationOverlayView parentView = (AnnotationOverlayView) parent;
            parentView.notifyPointChanged(layoutPoint);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public Point getPosition() {
        // Returns the live stored point, not a copy. Changing it moves the icon only after
        // refreshPosition or another layout pass.
        return position;
    }

    public void hide() {
        iconView.setVisibility(View.GONE);
    }

    public void refreshPosition() {
        setPosition(position.x, position.y);
    }

    public ImageView getMovableView() {
        return iconView;
    }
}
