package com.belrazo.binder.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.util.ImageLoadHelper;

import java.net.URI;

/**
 * A user's avatar: the user's picture when there is one, else the user's initials on a colored
 * disc, else a given drawable. Optionally drawn with a border ring, a presence dot (online or
 * offline), a verified badge and a selected mark. Round by default; setShapeType(SHAPE_RECT) or
 * setCornerRadius() make it a rounded square.
 */
public class MXAvatarImageView extends FrameLayout {

    public static final int SHAPE_RECT = 0;
    public static final int SHAPE_OVAL = 1;

    /** Background colors of the initials disc; one is picked from the initials. */
    private static final int[] INITIALS_COLORS = {
            0xFF5C6BC0, 0xFF26A69A, 0xFFEF6C00, 0xFF8D6E63, 0xFF42A5F5,
            0xFFAB47BC, 0xFF66BB6A, 0xFFEC407A, 0xFF78909C, 0xFFFFA726
    };
    private static final int PRESENCE_ONLINE_COLOR = 0xFF4CD964;
    private static final int PRESENCE_OFFLINE_COLOR = 0xFFB4B4B4;
    private static final int VERIFIED_COLOR = 0xFF2E8BEF;
    private static final int SELECTED_COLOR = 0xFF2E8BEF;

    private RoundedImageView avatarView;
    private TextView initialsView;
    private GradientDrawable initialsBackground;

    private int shapeType = SHAPE_OVAL;
    private int cornerRadius;
    private int borderWidth;
    private int borderColor = Color.WHITE;

    private boolean presenceVisible = true;
    private boolean hasPresence;
    private boolean online;
    private boolean verified;
    private boolean markedSelected;
    private boolean touchEnabled = true;

    private String avatarPath;
    private String initials;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF shapeRect = new RectF();
    private final Path checkPath = new Path();

    public MXAvatarImageView(Context context) {
        super(context);
        init(context);
    }

    public MXAvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MXAvatarImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setWillNotDraw(false);
        cornerRadius = dp(4);

        initialsBackground = new GradientDrawable();
        initialsView = new TextView(context);
        initialsView.setGravity(Gravity.CENTER);
        initialsView.setTextColor(Color.WHITE);
        initialsView.setSingleLine(true);
        initialsView.setBackground(initialsBackground);
        initialsView.setVisibility(View.GONE);
        addView(initialsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        avatarView = new RoundedImageView(context);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(avatarView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        ringPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
        applyShape();
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /** The image view that shows the picture. */
    public ImageView getAvatarView() {
        return avatarView;
    }

    // ---- picture, initials, drawable

    /**
     * Shows the picture at this path; without a path, the initials; without both, the default
     * avatar picture.
     */
    public void setAvatar(String path, String initials) {
        this.avatarPath = path;
        this.initials = initials;
        if (!TextUtils.isEmpty(path)) {
            initialsView.setVisibility(View.GONE);
            avatarView.setVisibility(View.VISIBLE);
            ImageLoadHelper.loadAvatar(avatarView, path);
        } else if (!TextUtils.isEmpty(initials)) {
            avatarView.setImageDrawable(null);
            avatarView.setVisibility(View.GONE);
            showInitials(initials);
        } else {
            initialsView.setVisibility(View.GONE);
            avatarView.setVisibility(View.VISIBLE);
            ImageLoadHelper.loadAvatar(avatarView, null);
        }
    }

    /** As setAvatar(path, initials). */
    public void setAvatarPicture(String path, String initials) {
        setAvatar(path, initials);
    }

    /** As setAvatar(path, initials). */
    public void setContactAvatarPicture(String path, String initials) {
        setAvatar(path, initials);
    }

    /** As setAvatar(path, initials). */
    public void setAvatarPath(String path, String initials) {
        setAvatar(path, initials);
    }

    /** As setAvatar(path, initials). */
    public void loadAvatar(String path, String initials) {
        setAvatar(path, initials);
    }

    /** Shows the picture at this URI, keeping the initials; no URI leaves the avatar as it is. */
    public void setAvatarUri(URI uri) {
        if (uri != null && !TextUtils.isEmpty(uri.getPath()) && !uri.getPath().equals(avatarPath)) {
            setAvatar(uri.getPath(), initials);
        }
    }

    /** Shows this drawable; 0 clears the avatar. */
    public void setAvatarPictureResource(int resId) {
        avatarPath = null;
        initials = null;
        initialsView.setVisibility(View.GONE);
        avatarView.setVisibility(View.VISIBLE);
        if (resId != 0) {
            avatarView.setImageResource(resId);
        } else {
            avatarView.setImageDrawable(null);
        }
    }

    /** Shows this drawable; with 0, the initials (or nothing without them). */
    public void setAvatarResource(int resId, String initials) {
        if (resId != 0) {
            setAvatarPictureResource(resId);
            this.initials = initials;
        } else if (!TextUtils.isEmpty(initials)) {
            setAvatar(null, initials);
        } else {
            setAvatarPictureResource(0);
        }
    }

    private void showInitials(String text) {
        int color = INITIALS_COLORS[(text.hashCode() & 0x7FFFFFFF) % INITIALS_COLORS.length];
        initialsBackground.setColor(color);
        initialsView.setText(text.length() > 2 ? text.substring(0, 2) : text);
        initialsView.setVisibility(View.VISIBLE);
        updateInitialsTextSize(getWidth(), getHeight());
    }

    private void updateInitialsTextSize(int w, int h) {
        int side = Math.min(w, h);
        if (side > 0) {
            initialsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, side * 0.4f);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateInitialsTextSize(w, h);
    }

    // ---- shape and border

    /** SHAPE_RECT: a rounded square (see setCornerRadius); SHAPE_OVAL: a disc. */
    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
        applyShape();
    }

    /** Makes the avatar a square with corners of this radius (px); 0 gives sharp corners. */
    public void setCornerRadius(int radius) {
        this.cornerRadius = Math.max(radius, 0);
        this.shapeType = SHAPE_RECT;
        applyShape();
    }

    /** A ring of this width (dp) and color around the avatar; width 0 removes it. */
    public void setBorder(int width, int color) {
        this.borderColor = color;
        setBorderWidth(width);
    }

    /** The width (dp) of the ring around the avatar; 0 removes it. */
    public void setBorderWidth(int width) {
        this.borderWidth = dp(Math.max(width, 0));
        invalidate();
    }

    /** A ring of this width (dp) and color laid over the avatar's edge. */
    public void setOverlay(int width, int color) {
        setBorder(width, color);
    }

    private void applyShape() {
        boolean oval = shapeType != SHAPE_RECT;
        avatarView.setOval(oval);
        avatarView.setCornerRadius(oval ? 0 : cornerRadius);
        initialsBackground.setShape(oval ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        initialsBackground.setCornerRadius(oval ? 0 : cornerRadius);
        invalidate();
    }

    // ---- presence, verified, selected

    /** Shows the presence dot: online or offline. */
    public void setPresence(boolean online) {
        this.hasPresence = true;
        this.online = online;
        invalidate();
    }

    /** As setPresence. */
    public void setOnline(boolean online) {
        setPresence(online);
    }

    /** As setPresence. */
    public void setOnlineStatus(boolean online) {
        setPresence(online);
    }

    /** Whether the presence dot may be shown at all. */
    public void setPresenceVisible(boolean visible) {
        this.presenceVisible = visible;
        invalidate();
    }

    /** Shows or hides the verified badge. */
    public void setVerified(boolean verified) {
        this.verified = verified;
        invalidate();
    }

    /** Marks the avatar as selected: a tint and a check over it. */
    public void markSelected(boolean selected) {
        this.markedSelected = selected;
        invalidate();
    }

    public boolean isMarkedSelected() {
        return markedSelected;
    }

    /** With false, touches pass through the avatar to the view under it. */
    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
        if (!enabled) {
            setClickable(false);
            setLongClickable(false);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return touchEnabled && super.dispatchTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        boolean oval = shapeType != SHAPE_RECT;
        float half = borderWidth / 2f;
        shapeRect.set(half, half, w - half, h - half);

        if (markedSelected) {
            fillPaint.setColor(0x66000000);
            drawShape(canvas, shapeRect, oval, fillPaint);
            drawCheck(canvas, w / 2f, h / 2f, Math.min(w, h) / 4f, Color.WHITE);
        }
        if (borderWidth > 0) {
            ringPaint.setStrokeWidth(borderWidth);
            ringPaint.setColor(markedSelected ? SELECTED_COLOR : borderColor);
            drawShape(canvas, shapeRect, oval, ringPaint);
        }

        float badge = Math.max(Math.min(w, h) / 4f, dp(6));
        if (presenceVisible && hasPresence) {
            float cx = w - badge / 2f;
            float cy = h - badge / 2f;
            fillPaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, badge / 2f, fillPaint);
            fillPaint.setColor(online ? PRESENCE_ONLINE_COLOR : PRESENCE_OFFLINE_COLOR);
            canvas.drawCircle(cx, cy, badge / 2f - dp(1), fillPaint);
        }
        if (verified) {
            float cx = w - badge / 2f;
            float cy = badge / 2f;
            fillPaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, badge / 2f, fillPaint);
            fillPaint.setColor(VERIFIED_COLOR);
            canvas.drawCircle(cx, cy, badge / 2f - dp(1), fillPaint);
            drawCheck(canvas, cx, cy, badge / 4f, Color.WHITE);
        }
    }

    private void drawShape(Canvas canvas, RectF rect, boolean oval, Paint paint) {
        if (oval) {
            canvas.drawOval(rect, paint);
        } else {
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        }
    }

    private void drawCheck(Canvas canvas, float cx, float cy, float size, int color) {
        checkPath.reset();
        checkPath.moveTo(cx - size, cy);
        checkPath.lineTo(cx - size / 3f, cy + size * 2f / 3f);
        checkPath.lineTo(cx + size, cy - size * 2f / 3f);
        ringPaint.setColor(color);
        ringPaint.setStrokeWidth(Math.max(size / 3f, 2f));
        canvas.drawPath(checkPath, ringPaint);
    }
}
