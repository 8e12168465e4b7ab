/*
 * Stacks four full-size transparent layers over a page: a play indicator, a laser pointer icon, a
 * movable icon for the selected group and a text input box. Calls from the page are routed to
 * whichever layer they concern. As an SVG event listener it plays a local audio file when a file
 * annotation is tapped, and when a group is selected it frames the group and pops up the group's
 * first text child as a styled tag. As an audio listener it places the indicator over the tapped
 * group when that item's playback starts and hides it on stop. The tapped event is stored as the
 * shared AudioPlayerManager's state, and the item's string form serves as the playback key that
 * ties the callbacks back to that event.
 */
package com.belrazo.binder.overlay;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.svg.annotation.AnnotationItem;
import com.svg.annotation.FileAnnotation;
import com.svg.annotation.TextAnnotation;
import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.service.AudioPlayerManager;
import com.belrazo.binder.service.AudioPlayerService;
import com.belrazo.binder.util.TextMetrics;
import com.belrazo.binder.widget.TextTagPopup;
import com.belrazo.jhk.R;

import java.io.File;

public class AnnotationOverlayView extends FrameLayout implements AudioPlayerService.AudioPlayerListener, SvgPageView.SvgEventListener {
    private PlayIndicatorView effectView;
    private MovableIconLayout laserPointer;
    /**
     * Package-visible so TextTagDismissListener can hide it when the tag popup closes.
     */
    MovableIconLayout movableView;
    private TextInputView textInput;

    public AnnotationOverlayView(Context context) {
        super(context);
        // Children are added in this order, and later ones draw above earlier ones, so the text
        // input ends up on top and the play indicator at the bottom.
        addEffectView();
        addLaserPointer();
        addMovableView();
        addTextInput();
    }


    private void addTextInput() {
        textInput = new TextInputView(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        super.addView(textInput, params);
    }

    private void addMovableView() {
        movableView = new MovableIconLayout(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        super.addView(movableView, params);
    }

    private void addLaserPointer() {
        laserPointer = new MovableIconLayout(getContext());
        laserPointer.setIconResId(R.drawable.annotation_laserpointer);
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        super.addView(laserPointer, params);
    }

    private void addEffectView() {
        effectView = new PlayIndicatorView(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        super.addView(effectView, params);
    }

    public void moveLaserPointer(int x, int y) {
        if (laserPointer != null) {
            // Nothing moves until the pointer icon's size is known.
            TextMetrics iconSize = laserPointer.getOriginalIconSize();
            if (iconSize != null) {
                // Offsets by half the unscaled icon size so the icon is centered on (x, y). The
                // width is cast before halving, so a 41 px icon at x 100 lands at 100 - 20 = 80.
                laserPointer.setPosition(x - (int) iconSize.width / 2, y - (int) iconSize.height / 2);
            }
        }
    }

    public void setTextInputBounds(Rect bounds) {
        if (textInput != null) {
            textInput.setEditBounds(bounds);
        }
    }

    public void moveTextInput(int x, int y) {
        if (textInput != null) {
            textInput.moveInput(x, y);
        }
    }

    public Rect getTextWindowBounds() {
        return textInput != null ? textInput.getEditBounds() : new Rect();
    }

    public void showLaserPointer() {
        if (laserPointer != null) {
            laserPointer.refreshPosition();
        }
    }

    public void hideLaserPointer() {
        if (laserPointer != null) {
            laserPointer.hide();
        }
    }

    /**
     * Forwards one zoom factor to every layer so all of them stay in step.
     */
    public void setScale(float scale) {
        if (laserPointer != null) {
            laserPointer.setScale(scale);
        }
        if (effectView != null) {
            effectView.setScale(scale);
        }
        if (movableView != null) {
            movableView.setScale(scale);
        }
        if (textInput != null) {
            textInput.setScale(scale);
        }
    }

    public void clearEffect() {
        if (effectView != null) {
            effectView.initView();
        }
    }

    public void showTextInput() {
        if (textInput != null) {
            textInput.focusInput();
        }
    }

    public void hideTextInput() {
        if (textInput != null) {
            textInput.unfocusInput();
        }
    }

    public void dismissTextInput() {
        if (textInput != null)
            textInput.hideInput();
    }

    public void clearText() {
        if (textInput != null) {
            textInput.clearInput();
        }
    }

    public boolean isTextInputShowing() {
        return textInput != null ? textInput.isInputVisible() : false;
    }

    /**
     * Returns false when there is no text input, so a touch is never reported as outside a box
     * that does not exist.
     */
    public boolean isOutsideTextInput(int x, int y) {
        return textInput != null ? textInput.isOutsideInput(x, y) : false;
    }

    /**
     * Hands the point up to the enclosing page layer; if the parent is any other kind of view, the
     * point is dropped.
     */
    void notifyPointChanged(Point point) {
        ViewParent parent = super.getParent();
        if (parent instanceof PageLayerView) {
            ((PageLayerView) parent).onPointChanged(point);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // FrameLayout lays out the children first; each layer is then given the same bounds passed
        // to this view so all four cover one area.
        super.onLayout(changed, left, top, right, bottom);

        if (effectView != null) {
            effectView.layout(left, top, right, bottom);
        }
        if (laserPointer != null) {
            laserPointer.layout(left, top, right, bottom);
        }
        if (movableView != null) {
            movableView.layout(left, top, right, bottom);
        }
        if (textInput != null) {
            textInput.layout(left, top, right, bottom);
        }
    }

    public void setText(String text) {
        if (textInput != null) {
            textInput.setText(text);
        }
    }

    public String getText() {
        return textInput != null ? textInput.getText() : "";
    }

    /**
     * Falls back to 10 when there is no text input; otherwise it is the EditText's size in pixels.
     */
    public float getFontSize() {
        return textInput != null ? textInput.getFontSize() : 10.0f;
    }

    public void setOnTextWindowEventListener(TextInputView.TextInputListener listener) {
        if (textInput != null)
            textInput.setOnEventListener(listener);
    }

    @Override
    public void onElementTapped(AnnotationItem.AnnotationEvent event) {
        AnnotationItem item = event.item;
        // Only file annotations react to a tap.
        if (item instanceof FileAnnotation) {
            FileAnnotation fileItem = (FileAnnotation) item;
            // The event is stored and this view registered before any path check, so the manager
            // keeps them even when nothing ends up playing.
            AudioPlayerManager.getInstance().setState(event);
            AudioPlayerManager.getInstance().registerListener(AnnotationOverlayView.this);
            String path = fileItem.getLocalPath();
            // An empty local path means nothing plays and no fallback is tried.
            if (path == null || path.length() == 0) {
                return;
            }
            // Fall back to the resource's own file when the local copy is missing
            if (!(path != null && path.length() > 0 ? new File(path) : null).exists()
                    && fileItem.hasResource(fileItem.getResourceId())) {
                // The resource path replaces the missing local copy only when the item has a
                // resource for its own id; otherwise the existence check below returns.
                path = fileItem.getResourcePath(fileItem.getResourceId());
            }
            if (path == null || path.length() == 0) {
                return;
            }
            // Playback starts only for a file that exists on disk.
            if (!new File(path).exists()) {
                return;
            }
            // The item's string form is the playback key; onPlayStarted and onPlayStopped compare
            // against the same string to tell that a callback belongs to this tap.
            AudioPlayerManager.getInstance().play(BinderApplicationDelegate.getContext(), path, "" + fileItem);
        }
    }

    @Override
    public void onElementSelected(AnnotationItem.AnnotationEvent event) {

        // Selection uses the event's group, not the tapped item; a null group does nothing.
        AnnotationItem item = event.group;
        if (item != null) {
            RectF rectF = item.getBounds();

            if (movableView != null) {
                // The icon covers the group's bounds truncated to whole pixels, e.g. left 10.7,
                // top 20.2, width 50.9 give a 50 px wide icon at (10, 20).
                movableView.setIconSize((int) rectF.width(), (int) rectF.height());
                movableView.setPosition((int) rectF.left, (int) rectF.top);
            }

            TextAnnotation text = null;
            String tip = null;
            // Only the first TextAnnotation child supplies the tip; any later ones are ignored.
            for (AnnotationItem item2 : item.getChildren()) {
                if (item2 instanceof TextAnnotation) {
                    text = (TextAnnotation) item2;
                    tip = text.getText();
                    break;
                }
            }
            // A null or empty tip shows no popup, though the icon has already been moved.
            if (!TextUtils.isEmpty(tip)) {
                // The popup is anchored on the movable icon's view and hides that icon when
                // dismissed.
                TextTagPopup popup = new TextTagPopup(R.layout.bubble_text_tag, movableView.getMovableView());
                popup.setOnDismissListener(new TextTagDismissListener(this));
                TextView textView = (TextView) popup.getContentView().findViewById(R.id.text);
                textView.setText(tip);

                if (text != null) {
                    // Size, style, alignment and color are copied from the annotation so the tag
                    // looks like the text it shows.
                    textView.setTextSize(text.getFontSize());
                    // The combined case is tested first so that neither flag alone wins when both
                    // are set.
                    if (text.isBold() && text.isItalic()) {
                        textView.setTypeface(null, Typeface.BOLD_ITALIC);
                    } else if (text.isBold()) {
                        textView.setTypeface(null, Typeface.BOLD);
                    } else if (text.isItalic()) {
                        textView.setTypeface(null, Typeface.ITALIC);
                    } else {
                        textView.setTypeface(null, Typeface.NORMAL);
                    }

                    textView.setGravity(gravityFor(text));

                    textView.setTextColor(text.getColor().intValue());
                }

                // Showing is posted to this view's message queue rather than done at once, so it
                // runs after the current event has been handled.
                post(new ShowTagTask(this, popup));
            }
        }
    }

    /**
     * Maps the alignment string case-insensitively to a Gravity; null, "left" and any unknown
     * value such as "justify" keep Gravity.LEFT.
     */
    private int gravityFor(TextAnnotation text) {
        int gravity = Gravity.LEFT;
        if (text != null) {
            if (text.getAlignment() != null) {
                if ("start".equalsIgnoreCase(text.getAlignment())) {
                    gravity = Gravity.START;
                } else if ("center".equalsIgnoreCase(text.getAlignment())) {
                    gravity = Gravity.CENTER;
                } else if ("right".equalsIgnoreCase(text.getAlignment())) {
                    gravity = Gravity.RIGHT;
                } else if ("end".equalsIgnoreCase(text.getAlignment())) {
                    gravity = Gravity.END;
                }
            }
        }
        return gravity;
    }

    @Override
    public void onPlayStarted(String audioUrl) {
        // Acts only when the stored state is an annotation event whose item string equals the
        // started key, so playback from another source leaves the indicator alone.
        Object state = AudioPlayerManager.getInstance().getState();
        if (state instanceof AnnotationItem.AnnotationEvent) {
            AnnotationItem.AnnotationEvent event = (AnnotationItem.AnnotationEvent) state;
            if (TextUtils.equals(audioUrl, "" + event.item)) {
                AnnotationItem item = event.group;
                if (item != null) {
                    RectF rectF = item.getBounds();
                    Point downPoint = new Point();
                    // The indicator is centered on the center of the group's bounds.
                    downPoint.set((int) rectF.centerX(), (int) rectF.centerY());

                    if (effectView != null) {
                        TextMetrics metrics = new TextMetrics();
                        effectView.measureContent(metrics);

                        int size = 0;
                        // Uses the indicator's full measured width when the group is wider, else
                        // 40% of it. With a content width of 120, a 200 px group gets 120 and a
                        // 100 px group gets 48; centered at (150, 80) with size 120, the indicator
                        // goes to (90, 20).
                        if ((int) rectF.width() > (int) metrics.width) {
                            size = (int) metrics.width;
                        } else {
                            size = (int) (metrics.width * 0.4F);
                        }
                        effectView.setIconSize(size, size);
                        effectView.setPosition(downPoint.x - size / 2, downPoint.y - size / 2);
                    }
                    clearEffect();
                }
            }
        }
    }

    @Override
    public void onPlayStopped(String audioUrl) {
        // The indicator hides on any stop, but the listener is removed only when the stop belongs
        // to the stored item.
        if (effectView != null) {
            effectView.hide();
        }
        Object state = AudioPlayerManager.getInstance().getState();
        if (state instanceof AnnotationItem.AnnotationEvent) {
            AnnotationItem.AnnotationEvent event = (AnnotationItem.AnnotationEvent) state;
            if (TextUtils.equals(audioUrl, "" + event.item)) {
                AudioPlayerManager.getInstance().registerListener(null);
            }
        }
    }

}
