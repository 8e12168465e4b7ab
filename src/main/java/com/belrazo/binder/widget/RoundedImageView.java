package com.belrazo.binder.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.belrazo.jhk.R;

/**
 * An ImageView that draws its image, and optionally its background, with
 * rounded corners or as an oval.
 */
public class RoundedImageView extends com.belrazo.binder.view.BaseImageView {

    /**
     * Order matches the integer values of the scale type XML attribute. Indices beyond 7 are out
     * of range.
     */
    private static final ScaleType[] SCALE_TYPES = {
            ScaleType.MATRIX,
            ScaleType.FIT_XY,
            ScaleType.FIT_START,
            ScaleType.FIT_CENTER,
            ScaleType.FIT_END,
            ScaleType.CENTER,
            ScaleType.CENTER_CROP,
            ScaleType.CENTER_INSIDE
    };

    private boolean roundBackground = false;
    private boolean oval = false;
    private int cornerRadius = 0;
    private int borderWidth = 0;

    private ColorStateList borderColors = ColorStateList.valueOf(Color.BLACK);
    private Drawable foreground;
    private Drawable background;

    private ScaleType scaleType;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView,
                defStyle, 0);

        // Attributes are read by position: 0 scale type, 1 corner radius, 2 border width, 3 border
        // color, 4 round background, 5 oval.
        int index = a.getInt(0, -1);
        if (index >= 0) {
            setScaleType(SCALE_TYPES[index]);
        }

        // -1 marks a missing value and is clamped to 0 below together with any negative value.
        cornerRadius = a.getDimensionPixelSize(1, -1);
        borderWidth = a.getDimensionPixelSize(2, -1);

        // don't allow negative values for radius and border
        if (cornerRadius < 0) {
            cornerRadius = 0;
        }
        if (borderWidth < 0) {
            borderWidth = 0;
        }

        borderColors = a.getColorStateList(3);
        if (borderColors == null) {
            // default black
            borderColors = ColorStateList.valueOf(Color.BLACK);
        }

        roundBackground = a.getBoolean(4, false);
        oval = a.getBoolean(5, false);

        // Drawables installed while the super constructor ran were built before these attributes
        // were read. This re-applies them, and convert=true wraps a plain background.
        updateDrawableAttrs();
        updateBackgroundDrawableAttrs(true);

        a.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType == null) {
            throw new NullPointerException();
        }

        if (this.scaleType != scaleType) {
            this.scaleType = scaleType;

            // Every type except MATRIX reaches the platform as FIT_XY so it stretches the drawable
            // to the view. The real type is kept here and pushed into the RoundedDrawable
            // instances.
            switch (scaleType) {
                case CENTER:
                case CENTER_CROP:
                case CENTER_INSIDE:
                case FIT_CENTER:
                case FIT_START:
                case FIT_END:
                case FIT_XY:
                    super.setScaleType(ScaleType.FIT_XY);
                    break;
                default:
                    super.setScaleType(scaleType);
                    break;
            }

            // Only RoundedDrawable instances take the type. Null or plain drawables are left
            // unchanged.
            if (foreground instanceof RoundedDrawable
                    && ((RoundedDrawable)foreground).getScaleType() != scaleType) {
                ((RoundedDrawable)foreground).setScaleType(scaleType);
            }
            if (background instanceof RoundedDrawable
                    && ((RoundedDrawable)background).getScaleType() != scaleType) {
                ((RoundedDrawable)background).setScaleType(scaleType);
            }
            setWillNotCacheDrawing(true);
            requestLayout();
            invalidate();
        }
    }

    @Override
    public ScaleType getScaleType() {
        // Returns the requested type, not the FIT_XY given to the platform.
        return scaleType;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable != null) {
            // Every non-null image is wrapped; null clears the foreground.
            foreground = RoundedDrawable.fromDrawable(drawable, cornerRadius, borderWidth, borderColors, oval);
            updateDrawableAttrs();
        } else {
            foreground = null;
        }
        super.setImageDrawable(foreground);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm != null) {
            foreground = new RoundedDrawable(bm, cornerRadius, borderWidth, borderColors, oval);
            updateDrawableAttrs();
        } else {
            foreground = null;
        }
        super.setImageDrawable(foreground);
    }

    @Override
    public void setBackground(Drawable background) {
        // Routes through setBackgroundDrawable so the round-background wrapping applies on every
        // path.
        setBackgroundDrawable(background);
    }

    private void updateDrawableAttrs() {
        if (foreground instanceof RoundedDrawable) {
            ((RoundedDrawable)foreground).setScaleType(scaleType);
            ((RoundedDrawable)foreground).setCornerRadius((float) cornerRadius);
            ((RoundedDrawable)foreground).setBorderWidth(borderWidth);
            ((RoundedDrawable)foreground).setBorderColors(borderColors);
            ((RoundedDrawable)foreground).setOval(oval);
        }
    }

    /**
     * convert=true wraps a plain background via setBackgroundDrawable. false only pushes the
     * current attributes into an existing RoundedDrawable.
     */
    private void updateBackgroundDrawableAttrs(boolean convert) {
        if (roundBackground) {
            if (convert) {
                if (!(background instanceof RoundedDrawable)) {
                    setBackgroundDrawable(background);
                }
            }
            if (background instanceof RoundedDrawable) {
                ((RoundedDrawable)background).setScaleType(scaleType);
                ((RoundedDrawable)background).setCornerRadius((float) cornerRadius);
                ((RoundedDrawable)background).setBorderWidth(borderWidth);
                ((RoundedDrawable)background).setBorderColors(borderColors);
                ((RoundedDrawable)background).setOval(oval);
            }
        }
    }

    @Deprecated
    @Override
    public void setBackgroundDrawable(Drawable background) {
        // Wrapped only while round background is on; otherwise stored as given.
        if (roundBackground && background != null) {
            this.background = RoundedDrawable.fromDrawable(background, cornerRadius, borderWidth, borderColors, oval);
            updateBackgroundDrawableAttrs(false);
        } else {
            this.background = background;
        }
        super.setBackgroundDrawable(this.background);
    }

    /**
     * Return the current corner radius in px.
     */
    public int getCornerRadius() {
        return cornerRadius;
    }

    /**
     * Return the current border width in px.
     */
    public int getBorder() {
        return borderWidth;
    }

    /**
     * Return the current border color.
     */
    public int getBorderColor() {
        return borderColors.getDefaultColor();
    }

    /**
     * Return the ColorStateList used as the border color.
     */
    public ColorStateList getBorderColors() {
        return borderColors;
    }

    /**
     * Set the corner radius(px) for all corners
     *
     * @param radius the radius(px) for the corners
     */
    public void setCornerRadius(int radius) {
        if (cornerRadius == radius) {
            return;
        }

        cornerRadius = radius;
        if (foreground instanceof RoundedDrawable) {
            ((RoundedDrawable)foreground).setCornerRadius((float) cornerRadius);
        }

        if (roundBackground && background instanceof RoundedDrawable) {
            ((RoundedDrawable)background).setCornerRadius((float) cornerRadius);
        }
    }

    /**
     * Set the width(px) of the border
     *
     * @param width the width(px) of the border
     */
    public void setBorderWidth(int width) {
        if (borderWidth == width) {
            return;
        }

        borderWidth = width;
        if (foreground instanceof RoundedDrawable) {
            ((RoundedDrawable)foreground).setBorderWidth(borderWidth);
        }

        if (roundBackground && background instanceof RoundedDrawable) {
            ((RoundedDrawable)background).setBorderWidth(borderWidth);
        }
        invalidate();
    }

    /**
     * Set the border color for all of the corners
     *
     * @param color the color of the border
     */
    public void setBorderColor(int color) {
        setBorderColors(ColorStateList.valueOf(color));
    }

    /**
     * Set the border Colors for all of the corners
     *
     * @param colors ColorStateList for the border
     */
    public void setBorderColors(ColorStateList colors) {
        if (borderColors.equals(colors)) {
            return;
        }

        borderColors = (colors != null) ? colors :
                ColorStateList.valueOf(Color.BLACK);
        if (foreground instanceof RoundedDrawable) {
            ((RoundedDrawable)foreground).setBorderColors(colors);
        }

        if (roundBackground && background instanceof RoundedDrawable) {
            ((RoundedDrawable)background).setBorderColors(colors);
        }

        // Colors are invisible with no border, so redraw only when the border has width.
        if (borderWidth > 0) {
            invalidate();
        }
    }

    /**
     * Set whether the image should be displayed as an oval/circle
     *
     * @param oval if the view should be an oval/circle
     */
    public void setOval(boolean oval) {
        this.oval = oval;
        if (foreground instanceof RoundedDrawable) {
            ((RoundedDrawable)foreground).setOval(oval);
        }

        if (roundBackground && background instanceof RoundedDrawable) {
            ((RoundedDrawable)background).setOval(oval);
        }
        invalidate();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // The platform resolves the resource; feeding the result back through setImageDrawable
        // wraps it.
        setImageDrawable(getDrawable());
    }

    /**
     * Set the view round background or not
     *
     * @param round round background
     */
    public void setRoundBackground(boolean round) {
        if (roundBackground == round) {
            return;
        }

        roundBackground = round;
        // Turning rounding off keeps the existing wrapper but sets border 0 and radius 0, so it
        // draws square.
        if (roundBackground) {
            if (background instanceof RoundedDrawable) {
                updateBackgroundDrawableAttrs(false);
            } else {
                setBackgroundDrawable(background);
            }
        } else if (background instanceof RoundedDrawable) {
            ((RoundedDrawable)background).setBorderWidth(0);
            ((RoundedDrawable)background).setCornerRadius(0.0f);
        }
        invalidate();
    }
}
