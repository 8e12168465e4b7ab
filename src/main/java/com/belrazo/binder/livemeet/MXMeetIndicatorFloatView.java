/*
 * Shows a draggable floating window over other apps during a live meeting, plus a separate
 * full-screen border window for the presenter. onFinishInflate looks up the child views, builds
 * the window parameters for a square bubble sized from the screen, and adds the border window at
 * once. The bubble window itself is added and removed only through setVisibility. refresh chooses
 * the content. A presenter sees the topic text or the speaker's avatar, and the border shows while
 * screen capture runs. Others see a thumbnail of the current shared page, or a desktop-share view
 * fed by the AttendeeListener callbacks. Dragging moves the window, and release snaps it to one of
 * eight edge anchors kept in a static index.
 */
package com.belrazo.binder.livemeet;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardEntry;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.screenshare.model.AnnotationElement;
import com.belrazo.binder.screenshare.model.PageElement;
import com.belrazo.binder.engineui.DesktopShareEngine.AttendeeListener;
import com.belrazo.binder.overlay.BackgroundImageView;
import com.belrazo.binder.overlay.MediaPageView;
import com.belrazo.binder.overlay.PageLayerView;
import com.belrazo.binder.overlay.PdfPageView;
import com.belrazo.binder.overlay.WebPageView;
import com.belrazo.binder.overlay.WhiteboardPageView;
import com.belrazo.binder.overlay.ZoomFrameLayout;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.ImageLoadHelper;
import com.belrazo.binder.util.TextMetrics;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.Indicator;
import com.belrazo.jhk.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MXMeetIndicatorFloatView extends FrameLayout implements View.OnClickListener, AttendeeListener {
    private static Logger LOG = LoggerFactory.getLogger(MXMeetIndicatorFloatView.class);

    /**
     * Called from onClick, only when the clicked view is layout_mask.
     */
    public interface OnMaskClickListener {
        void onMaskClick();
    }

    /**
     * True while this view is added to the window manager. It is set by setVisibility and the
     * attach and detach callbacks, and it guards every updateViewLayout call on this view, since
     * that call needs an added view.
     */
    private boolean attached = false;
    private WindowManager windowManager;
    /**
     * Layout of the bubble window. The width is the base size, plus 37dp when expanded. Gravity,
     * together with x and y, places the window.
     */
    private WindowManager.LayoutParams floatParams;
    private FrameLayout pageContainer;
    /**
     * A viewSize square with 2px margins, shared by the avatar thumbnail and every page view added
     * to pageContainer.
     */
    private FrameLayout.LayoutParams thumbnailParams;
    private ZoomFrameLayout pageView;
    /**
     * The same object as pageView when the current page is a desktop share, and null otherwise.
     * The AttendeeListener callbacks forward to it only when it is set.
     */
    private PageContainerView ssAttendeeView;
    private TextView topicView;

    private ImageView audioStateView;
    private ImageView thumbnailView;
    private Indicator chatIndicator;

    /**
     * A full-screen window that draws an orange border and takes no touches. It is shown only to
     * the presenter while screen capture runs.
     */
    private View maskView;
    private WindowManager.LayoutParams maskParams;
    private View recIndicationView;

    private boolean expanded = false;

    private Animation recAnimation;

    private OnMaskClickListener listener;

    public MXMeetIndicatorFloatView(Context context) {
        super(context);
    }

    public MXMeetIndicatorFloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MXMeetIndicatorFloatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Anchor index 0 to 7 read by getGravityByPosition and getAnchorPoint. Being static, it is
     * shared by all instances, so a newly inflated view starts at the last snapped anchor; 0 is
     * the top right.
     */
    private static int orientation = 0;

    /**
     * Returns the anchor index, not the screen orientation.
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Side of the square window: the shorter of metrics.width and metrics.height, divided by 3 on
     * phones or by 4 on tablets. Example: 1080 and 1920 on a phone give 360.
     */
    private int getViewSizeByScreen() {
        TextMetrics metrics = UiUtils.getScreenSize(getContext());
        Log.d(TAG, "calcMyViewWidthByScreenSize screenSize=" + metrics);

        int ratio = 3;
        if (AndroidUtils.isTablet(getContext()))
            ratio = 4;

        // Dividing the shorter side gives the same size in portrait and landscape.
        if (metrics.width > metrics.height)
            return (int) metrics.height / ratio;

        return (int) metrics.width / ratio;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs first, because it needs the inflated children and a meeting model.
        initViews();

        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Hidden through the superclass, so the overridden setVisibility, which adds and removes
        // windows, does not run before the parameters below exist.
        super.setVisibility(GONE);
        // The values passed to the constructor are replaced by the assignments below.
        floatParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 4);

        // A system alert window draws above other apps. Not focusable leaves key input with the
        // app below, and not touch modal passes touches outside the bubble to the windows behind
        // it.
        floatParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        floatParams.format = PixelFormat.RGBA_8888;
        floatParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        int viewSize = getViewSizeByScreen();

        floatParams.width = viewSize;
        // The same 37dp strip that setExpanded adds and removes.
        if (expanded) {
            floatParams.width += UiUtils.dpToPx(getContext(), 37.0F);
        }
        floatParams.height = viewSize;

        floatParams.x = 0;
        floatParams.y = 0;
        // With x and y at 0, the gravity alone puts the window at the anchor saved in orientation.
        floatParams.gravity = getGravityByPosition(MXMeetIndicatorFloatView.orientation);

        thumbnailParams = new FrameLayout.LayoutParams(viewSize, viewSize);
        thumbnailParams.setMargins(2, 2, 2, 2);

        maskParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 4);
        maskParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        maskParams.format = PixelFormat.RGBA_8888;
        // The mask is also not touchable, so every touch passes through it; it only draws.
        maskParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        maskParams.width = WindowManager.LayoutParams.FILL_PARENT;
        maskParams.height = WindowManager.LayoutParams.FILL_PARENT;
        maskView = new View(getContext());
        maskView.setBackgroundResource(R.drawable.orange_border_shape);
        // attached is still false here, so this call only resets the flag and does not touch any
        // window.
        setExpanded(false);
        // The mask window is always added here. After that it is only shown or hidden, through its
        // visibility and its alpha.
        windowManager.addView(maskView, maskParams);
    }

    /**
     * Received only between onAttachedToWindow and onDetachedFromWindow, which register and
     * unregister this view on the bus.
     */
    @com.squareup.otto.Subscribe
    public void onRecordEvent(MeetEventBus.ToggleEvent event) {
        // Only events of type 1281 are handled, and their payload is cast to RecordingStatus.
        if (event.getEventType() == 1281) {
            BinderTypes.RecordingStatus state = (BinderTypes.RecordingStatus) event.getPayload();
            updateRecIndication(state);
        }
    }

    /**
     * Does nothing without a meeting model. The mask shows only when the caller asks for it and
     * the local user is the presenter. The alpha is set to match, and it takes effect through
     * updateViewLayout on the mask window that onFinishInflate added.
     */
    private void updateMaskVisibility(boolean isShow) {
        if (MeetManager.getMeetModel() != null) {

            LiveMeetPresenter MeetPresenter = MeetManager.getMeetModel();
            isShow = MeetPresenter.isPresenter() && isShow;
            maskView.setVisibility(isShow ? View.VISIBLE : View.GONE);
            if (isShow)
                maskParams.alpha = 1;
            else
                maskParams.alpha = 0;
            windowManager.updateViewLayout(maskView, maskParams);
        }
    }

    /**
     * Without a meeting model no children are looked up and every view field stays null.
     * updateAudioState uses chatIndicator and audioStateView without a check, so it needs this
     * method to have run with a model.
     */
    protected void initViews() {

        LiveMeetPresenter MeetPresenter = MeetManager.getMeetModel();
        if (MeetPresenter != null) {
            topicView = (TextView) findViewById(R.id.tv_meet_topic);

            pageContainer = (FrameLayout) findViewById(R.id.fl_page_container);

            findViewById(R.id.fl_meet_bubble).setOnClickListener(this);

            chatIndicator = (Indicator) findViewById(R.id.iv_chat_state);
            audioStateView = (ImageView) findViewById(R.id.iv_audio_state);

            chatIndicator.setIndicator(R.drawable.liveshare_float_chat_indicator,
                    MeetPresenter.getCounter());
            // The presenter's counter is passed as the unread chat count.
            updateAudioState(MeetManager.getMeetModel().getMyRoster(),
                    MeetPresenter.getCounter());

            recAnimation = AnimationUtils.loadAnimation(BinderApplicationDelegate.getContext(),
                    R.anim.rec_indication_anim);
            recIndicationView = super.findViewById(R.id.iv_rec_indication);
            updateRecIndication(MeetPresenter.getRecordingStatus());

            View ll = findViewById(R.id.layout_mask);
            // The same view takes the drag touches and the clicks; onClick reacts only to this id.
            ll.setOnTouchListener(new FloatViewTouchListener(this));
            ll.setOnClickListener(this);
        }
    }

    /**
     * The view is hidden first, so every status other than started or resumed, null included,
     * leaves it hidden.
     */
    private void updateRecIndication(BinderTypes.RecordingStatus status) {
        if (recIndicationView != null) {
            recIndicationView.setVisibility(GONE);
            if (status == BinderTypes.RecordingStatus.RECORDING_STARTED
                    || status == BinderTypes.RecordingStatus.RECORDING_RESUMED) {
                recIndicationView.setVisibility(VISIBLE);
            } else if (status == BinderTypes.RecordingStatus.RECORDING_PAUSED) {
                recIndicationView.setVisibility(GONE);
            }
        }
    }

    public void setOnListener(OnMaskClickListener listener) {
        this.listener = listener;
    }

    /**
     * Needs a meeting model, since it reads isPresenter without a check.
     */
    public void refresh() {
        if (MeetManager.getMeetModel().isPresenter()) {
            updateContent();
        } else {
            showCurrentPage();
        }
    }

    /**
     * The width checks against the base size make repeated calls settle. Example: base 360 and
     * 37dp = 111px give 471 on expand. A second expand sees 471 > 360 and adds nothing, and a
     * collapse brings the width back to 360. When not attached, only the flag is stored, and
     * onAttachedToWindow applies it later.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (attached) {
            int viewSize = getViewSizeByScreen();
            if (this.expanded) {
                if (floatParams.width <= viewSize)
                    floatParams.width += UiUtils.dpToPx(getContext(), 37.0F);
            } else {
                if (floatParams.width > viewSize)
                    floatParams.width -= UiUtils.dpToPx(getContext(), 37.0F);
            }
            windowManager.updateViewLayout(this, floatParams);
        }
    }

    /**
     * null means no audio indicator. A joined VoIP user shows as muted or on. Otherwise the user
     * shows the phone icon when isPrivate is true, and the off icon when it is not.
     */
    public void updateAudioState(BoardEntry roster, int unreadChatCount) {
        chatIndicator.setNumber(unreadChatCount);
        if (roster == null) {
            audioStateView.setImageResource(R.drawable.liveshare_float_audio_off_indicator);
        } else {
            if (roster.isVoipJoined()) {
                if (roster.isVoipMuted()) {
                    audioStateView.setImageResource(R.drawable.liveshare_float_audio_muted_indicator);
                } else {
                    audioStateView.setImageResource(R.drawable.liveshare_float_audio_on_indicator);
                }
            } else {
                if (roster.isPrivate()) {
                    audioStateView.setImageResource(R.drawable.liveshare_float_phone_on_indicator);
                } else {
                    audioStateView.setImageResource(R.drawable.liveshare_float_audio_off_indicator);
                }
            }
        }
    }

    protected void updateContent() {
        // Only a two-party meeting with a known speaker shows an avatar; every other case shows
        // the topic text.
        if (MeetManager.getMeetModel().getParticipants().size() == 2) {
            BoardEntry speaker = MeetManager.getMeetModel().findSpeakerRoster();
            if (speaker != null) {
                showAudioThumbnail(speaker);
            } else {
                showTopicText();
            }
        } else {
            showTopicText();
        }
        // The mask follows screen capture, though updateMaskVisibility still shows it only to the
        // presenter.
        if (MeetManager.getMeetModel().isScreenCaptureRunning()) {
            updateMaskVisibility(true);
        } else {
            updateMaskVisibility(false);
        }
    }

    protected void showAudioThumbnail(BoardEntry roster) {
        if (pageContainer != null) {
            // The previous page view and thumbnail are cleared first, so the container holds one
            // content view at a time.
            removePageView();
            removeThumbnail();
            topicView.setVisibility(GONE);
            thumbnailView = new ImageView(getContext());
            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The path is null when the roster entry has no download URI.
            String avatarPath = roster.getDownloadUri() != null ? roster.getDownloadUri().getPath() : null;
            ImageLoadHelper.loadMeetAttendeeAvatar(thumbnailView, avatarPath);

            if (pageContainer != null) {
                pageContainer.addView(thumbnailView, thumbnailParams);
            }
        }
    }

    protected void showTopicText() {
        if (pageContainer != null) {
            removePageView();
            removeThumbnail();
            if (topicView != null) {
                // The meet URL, passed through the phone number formatter, serves as the topic
                // text.
                topicView.setText(BinderUtils.formatPhoneNumber(MeetManager.getMeetModel().getMeetUrl()));
                topicView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * The share listener is cleared before the view is released, so no more desktop-share
     * callbacks reach it. Both fields are then nulled, because pageView and ssAttendeeView may be
     * the same object.
     */
    public void removePageView() {
        if (pageView != null) {
            if (MeetManager.getMeetModel() != null)
                MeetManager.getMeetModel().setShareListener(null);
            if (ssAttendeeView != null)
                ssAttendeeView.releaseViews();
            if (pageContainer.indexOfChild(pageView) != -1) {
                pageContainer.removeView(pageView);
            }
            pageView = null;
            ssAttendeeView = null;
        }
    }

    public void removeThumbnail() {
        if (thumbnailView != null) {
            if (pageContainer.indexOfChild(thumbnailView) != -1) {
                pageContainer.removeView(thumbnailView);
            }
            thumbnailView = null;
        }
    }

    private void showCurrentPage() {
        if (MeetManager.getMeetModel().isShareStarted()) {
            PageItem page = MeetManager.getMeetModel().getCurrentPage();
            showPageThumbnail(page);
        } else {
            updateContent();
        }
        // Attendees never see the mask. This runs after updateContent, which may have asked to
        // show it.
        updateMaskVisibility(false);
    }

    private void showPageThumbnail(PageItem pageItem) {
        Log.d(TAG, "showPageThumbnail page=" + pageItem);
        // A null page or a missing container leaves the current content as it is.
        if (pageItem != null && pageContainer != null) {
            topicView.setVisibility(GONE);
            removeThumbnail();
            removePageView();
            if (pageItem.getPageType() == BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE) {
                createSSAttendeeView();
            } else {
                pageView = createPageView(getContext(), pageItem);
            }

            // Clears every child of the container, not only the views tracked by fields.
            pageContainer.removeAllViews();
            if (pageView != null) {
                pageContainer.addView(pageView, thumbnailParams);
                // Share callbacks and pauseMeet start here only when the window is already
                // attached; otherwise onSizeChanged starts them once the view gets a width.
                if (attached) {
                    if (ssAttendeeView != null) {
                        MeetManager.getMeetModel().setShareListener(this);
                        ssAttendeeView.pauseMeet();
                    }
                }
            }

        }
    }

    protected void createSSAttendeeView() {
        // pageView and ssAttendeeView end up pointing at the same object.
        if (pageView == null) {
            Log.d(TAG, "createSSAttendeeView");
            pageView = new PageContainerView(getContext());
            ssAttendeeView = (PageContainerView) pageView;
        }
    }

    /**
     * Assigns the pageView field as a side effect and returns it. A page type matched by no branch
     * leaves pageView as it was, which is null after removePageView, so nothing is added. Layer
     * views get a fixed 320 by 320 page and their model from the live model.
     */
    protected ZoomFrameLayout createPageView(Context context, PageItem page) {
        final BinderTypes.PageType pageType = page.getPageType();
        if (pageType == BinderTypes.PageType.PAGE_TYPE_IMAGE)
            pageView = new BackgroundImageView(context);
        if (pageType == BinderTypes.PageType.PAGE_TYPE_PDF)
            pageView = new PdfPageView(context);
        if (pageType == BinderTypes.PageType.PAGE_TYPE_WHITEBOARD)
            pageView = new WhiteboardPageView(context);
        if (pageType == BinderTypes.PageType.PAGE_TYPE_VIDEO
                || pageType == BinderTypes.PageType.PAGE_TYPE_AUDIO
                || pageType == BinderTypes.PageType.PAGE_TYPE_NOTE)
            pageView = new MediaPageView(context);
        if (pageType == BinderTypes.PageType.PAGE_TYPE_URL
                || pageType == BinderTypes.PageType.PAGE_TYPE_WEB)
            pageView = new WebPageView(context, false);

        if (pageView instanceof PageLayerView) {
            ((PageLayerView) pageView).setPageSize(320, 320);
            ((PageLayerView) pageView).setPageViewModel(MeetManager.getMeetModel()
                    .getLiveModel().
                            fetchResult(page, null));
            ((PageLayerView) pageView).setFloatMode(false);
        }

        return pageView;
    }


    private final String TAG = MXMeetIndicatorFloatView.class.getSimpleName();


    @Override
    public void setVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            if (!attached) {
                windowManager.addView(this, floatParams);
                attached = true;
            }
        } else {
            if (ssAttendeeView != null && pageView instanceof PageLayerView) {
                ((PageLayerView) pageView).onHidden();
            }
            if (getVisibility() == View.VISIBLE) {
                if (attached) {
                    windowManager.removeView(this);
                    attached = false;
                }
                updateMaskVisibility(false);
            }
        }
        super.setVisibility(visibility);
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        Log.d(TAG, "onAttachedToWindow height=" + getHeight());
        // From here on, recording events reach onRecordEvent.
        MeetEventBus.registerEvents(this);
        // Applies any expand state stored while the view was detached, now that updateViewLayout
        // is allowed.
        if (getVisibility() == View.VISIBLE)
            setExpanded(expanded);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        Log.d(TAG, "onDetachedFromWindow height=" + getHeight());
        MeetEventBus.unregisterEvents(this);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "onSizeChanged height=" + getHeight());
        // Starts the desktop-share callbacks that showPageThumbnail deferred while the view was
        // detached.
        if (getVisibility() == View.VISIBLE) {
            if (w != 0 && ssAttendeeView != null) {
                MeetManager.getMeetModel().setShareListener(this);
                ssAttendeeView.pauseMeet();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_mask) {
            if (listener != null) {
                listener.onMaskClick();
            }
        }
    }

    /**
     * Press position for telling a tap from a drag. 0 means unset, and both are reset on every
     * release.
     */
    private int downX = 0;
    private int downY = 0;
    /**
     * Pointer position minus the window's top-left at press time, so that a move keeps the grabbed
     * point under the finger.
     */
    int dragOffsetX = 0, dragOffsetY = 0;

    /**
     * Example: anchor 0 on a 1080-wide screen with a 360-wide window gives p.x = 720. A press at
     * 800 gives an offset of 80, so moving to 900 puts the window at x = 820.
     */
    private void updateDragOffset(int x, int y) {
        Point p = getAnchorPoint();
        dragOffsetX = x - p.x;
        dragOffsetY = y - p.y;
    }

    /**
     * x and y must be in the same screen pixel space as UiUtils.getScreenSize, since they are
     * compared with getAnchorPoint and written into the window offsets.
     */
    protected boolean onTouchEvent(int actionId, float x, float y) {
        boolean handled = false;
        int xI = (int) x;
        int yI = (int) y;

        switch (actionId) {
            case MotionEvent.ACTION_DOWN:

                updateDragOffset((int) x, (int) y);
                Log.d(TAG, "myLps=" + MXMeetIndicatorFloatView.this.getLayoutParams());
                // With top-left gravity, x and y become absolute offsets, which matches the points
                // getAnchorPoint computes.
                floatParams.gravity = Gravity.TOP | Gravity.LEFT;
                if (downX == 0)
                    downX = xI;
                if (downY == 0)
                    downY = yI;
                break;

            case MotionEvent.ACTION_MOVE:
                floatParams.x = xI - dragOffsetX;
                floatParams.y = yI - dragOffsetY;
                if (attached && getVisibility() == View.VISIBLE) {
                    windowManager.updateViewLayout(this, floatParams);
                }
                handled = true;
                break;

            case MotionEvent.ACTION_UP:
                ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
                int touchSlop = viewConfiguration.getScaledTouchSlop();
                int differenceInX = Math.abs(xI - downX);
                int differenceInY = Math.abs(yI - downY);
                // A release within touch slop on both axes counts as a tap. It returns false and
                // leaves the window where it is.
                if (differenceInX < touchSlop && differenceInY < touchSlop) {
                    downY = downX = 0;
                    return handled;
                }
                // Snaps from the window's top-left offset, then zeroes x and y so the new gravity
                // places the window exactly at that anchor.
                orientation = getGridPosition(floatParams.x, floatParams.y);
                floatParams.gravity = getGravityByPosition(MXMeetIndicatorFloatView.orientation);
                floatParams.x = floatParams.y = 0;
                if (attached && getVisibility() == View.VISIBLE) {
                    windowManager.updateViewLayout(this, floatParams);
                }

                downY = downX = 0;

                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Maps 0 to 7 to: top right, top left, left middle, bottom left, bottom right, right middle,
     * bottom center and top center. Any other value gives top left. This is the same order
     * getAnchorPoint uses.
     */
    private int getGravityByPosition(int position) {
        int gravity = Gravity.LEFT | Gravity.TOP;
        switch (position) {
            case 0:
                gravity = Gravity.RIGHT | Gravity.TOP;
                break;
            case 1:
                gravity = Gravity.LEFT | Gravity.TOP;
                break;
            case 2:
                gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                break;
            case 3:
                gravity = Gravity.LEFT | Gravity.BOTTOM;
                break;
            case 4:
                gravity = Gravity.RIGHT | Gravity.BOTTOM;
                break;
            case 5:
                gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                break;
            case 6:
                gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            case 7:
                gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            default:
                break;
        }

        return gravity;
    }

    // Snaps the dropped position to one of the eight anchor positions on the screen edges.
    private int getGridPosition(int x, int y) {
        TextMetrics metrics = UiUtils.getScreenSize(getContext());
        boolean isLand = metrics.width > metrics.height;

        long width = getWidth();
        long height = getHeight();

        // In portrait, x picks the left or right half, then y picks top, middle or bottom. The
        // middle band reaches three quarters of the window height past the screen's center on each
        // side. Example: on a 1920 high screen with a 360 high window the limits are 690 and 1230,
        // so y = 500 on the left gives 1.
        if (!isLand) {
            if (x < metrics.width / 2) {
                if (y < metrics.height / 2 - height / 2 - height / 4)
                    return 1;
                else if (y > metrics.height / 2 + height / 2 + height / 4)
                    return 3;
                else
                    return 2;
            } else {
                if (y < metrics.height / 2 - height / 2 - height / 4)
                    return 0;
                else if (y > metrics.height / 2 + height / 2 + height / 4)
                    return 4;
                else
                    return 5;
            }
        } else {
            // In landscape, y picks the top or bottom half and x picks left, center or right with
            // the same kind of band, so anchors 6 and 7 occur only in landscape.
            if (y < metrics.height / 2) {
                if (x < metrics.width / 2 - width / 2 - width / 4)
                    return 1;
                else if (x > metrics.width / 2 + width / 2 + width / 4)
                    return 0;
                else
                    return 7;
            } else {
                if (x < metrics.width / 2 - width / 2 - width / 4)
                    return 3;
                else if (x > metrics.width / 2 + width / 2 + width / 4)
                    return 4;
                else
                    return 6;
            }
        }
    }

    /**
     * Top-left pixel of the window when it sits at the current anchor, using its present width and
     * height.
     */
    private Point getAnchorPoint() {
        int ww = getWidth();
        int hh = getHeight();

        TextMetrics metrics = UiUtils.getScreenSize(getContext());
        Point p = new Point(0, 0);
        switch (orientation) {
            case 0:
                p.x = (int) metrics.width - ww;
                break;
            case 1:
                p.x = p.y = 0;
                break;
            case 2:
                p.y = (int) metrics.height / 2 - hh / 2;
                break;
            case 3:
                p.y = (int) metrics.height - hh;
                break;
            case 4:
                p.y = (int) metrics.height - hh;
                p.x = (int) metrics.width - ww;
                break;
            case 5:
                p.y = (int) metrics.height / 2 - hh / 2;
                p.x = (int) metrics.width - ww;
                break;
            case 6:
                p.y = (int) metrics.height - hh;
                p.x = (int) metrics.width / 2 - ww / 2;
                break;
            case 7:
                p.x = (int) metrics.width / 2 - ww / 2;
                break;
            default:
                break;
        }
        return p;
    }

    /**
     * The connection lifecycle callbacks have no effect on this view.
     */
    @Override
    public void onReady() {
        //ignore
    }

    @Override
    public void onConnected() {
        //ignore
    }

    @Override
    public void onDisconnected() {
        //ignore
    }

    @Override
    public void onMonitorShared(PageElement monitor, int[] ratio) {
        if (ssAttendeeView != null) {
            ssAttendeeView.onMonitorShared(monitor, ratio);
        }
    }

    @Override
    public void onMonitorUnshared(PageElement monitor) {
        if (ssAttendeeView != null) {
            ssAttendeeView.onMonitorUnshared(monitor);
        }
    }

    @Override
    public void onMonitorUpdated(PageElement monitor, Rect rect, int[] ratio) {
        Log.d(TAG, "OnMointorUpdatedWithBuf rect=" + rect);
        if (ssAttendeeView != null) {
            ssAttendeeView.onMonitorUpdated(monitor, rect, ratio);
        }
    }

    @Override
    public void onMouseUpdate(AnnotationElement mouse) {
        if (ssAttendeeView != null) {
            ssAttendeeView.onMouseUpdate(mouse);
        }
    }
}
