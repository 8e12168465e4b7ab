/*
 * Defines an abstract RelativeLayout that runs the page-detail toolbar overlay. After inflation it
 * looks up its child views and registers itself as their click or checked listener. It then
 * switches groups of views between VISIBLE and GONE for four states: normal browsing, choosing an
 * annotation tool, using a tool, and picking a color. User actions go to a
 * PageDetailActionListener, and host-level control visibility goes through a PageDetailCallback
 * only while controlsHidden is set. It observes AnnotationToolsManager for the enabled tool list
 * and UndoRedoStateHub for undo/redo state, and an inner Observable pushes stroke sizes to the
 * color buttons.
 */
package com.belrazo.binder.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.c.UndoRedoStateHub;
import com.belrazo.binder.c.UndoRedoStateHub.UndoRedoListener;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.pageview.AnnotationToolsManager;
import com.belrazo.binder.pageview.AnnotationToolsManager.AnnotationTool;
import com.belrazo.binder.util.ViewAnimationUtils;
import com.belrazo.jhk.R;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements five listener interfaces so that one instance handles every view it wires up. Most
 * view fields stay null until onFinishInflate runs, and the other methods null-check them, so a
 * layout may leave out most ids.
 */
public abstract class PageDetailPanel extends RelativeLayout implements View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener, UndoRedoListener, java.util.Observer {

    /**
     * Holds seven ARGB values. colorButton1 to colorButton7 take indexes 0 to 6 in order, and
     * index 6 also seeds selectedColorButton before any color is picked.
     */
    public final static int[] PRESET_COLORS = {0xFF202020, 0xFF333366, 0xFFFF0000, 0xFF0066DE, 0xFFFF9900, 0xFF00CC00, 0xFFFFFF00};
    /**
     * Delay in milliseconds before MSG_HIDE_CONTROLS is delivered. togglePanels, onRecordClicked
     * and hidePanels remove any copy still pending.
     */
    private final static int INTERVAL_HIDE_CONTROLS = 2000;
    /**
     * Only onFinishInflate sends this message code, through the delayed handler message.
     */
    private final static int MSG_HIDE_CONTROLS = 1;
    /**
     * Receives every forwarded user action. Each call site checks it for null first, so the panel
     * still runs with no listener set.
     */
    protected PageDetailActionListener controlPanelListener;
    private Button doneButton;
    RadioGroup colorButtonGroup;
    private RadioGroup annotationButtonGroup;
    /**
     * Becomes true on the first showSelectedTool call that finds a checked tool, and false in
     * exitAnnotationMode. While it is true, setPanelVisible(false) does nothing, showControls
     * keeps the title hidden, and showPanels reveals secondaryPanel2.
     */
    private boolean annotating;
    /**
     * Set only by hideControls and showControls. Every callback.setControlsHidden call in this
     * class is gated on it, so the host is told nothing while it is false.
     */
    private boolean controlsHidden;
    private TextView titleText;
    protected CheckBox laserPointCheckBox;
    private View primaryView;
    private View secondaryPanel1;
    private View secondaryPanel2;
    View secondaryPanel3;
    private View thumbnailsView;
    private ImageButton closeButton;
    private ImageButton moreButton;
    /**
     * Shows the drawable of the checked tool while a tool is active. Tapping it runs
     * onSelectedToolClicked, which returns to the tool row.
     */
    private ImageButton selectedToolButton;
    /**
     * Shows the current tool color and stroke size. Tapping it opens the color group and the
     * stroke-size popup through onSelectedColorClicked.
     */
    private PageDetailColorButton selectedColorButton;
    private PageDetailColorButton colorButton1;
    private PageDetailColorButton colorButton2;
    private PageDetailColorButton colorButton3;
    private PageDetailColorButton colorButton4;
    private PageDetailColorButton colorButton5;
    private PageDetailColorButton colorButton6;
    private PageDetailColorButton colorButton7;
    private ImageButton undoButton;
    private ImageButton redoButton;
    private ImageButton boldButton1;
    private ImageButton boldButton2;
    private ImageButton boldButton3;
    private ImageButton boldButton4;
    private ImageButton boldButton5;
    private RadioButton drawRadio;
    private RadioButton highlightRadio;
    private RadioButton bubbleRadio;
    private RadioButton signatureRadio;
    private RadioButton pictureRadio;
    private RadioButton arrowRadio;
    private RadioButton selectToolRadio;
    private RadioButton eraserRadio;
    private RadioButton textRadio;
    private RadioButton lineRadio;
    private RadioButton ovalRadio;
    private RadioButton rectangleRadio;
    private ImageButton closeThumbnailsButton;
    private HListView thumbnailListView;
    protected ImageButton annotationButton;
    private Button fontDoneButton;
    protected PageDetailCallback callback;
    /**
     * Host-supplied fallbacks. Each is used wherever the matching current value (penColor, penSize
     * and so on) is still 0.
     */
    private int defaultPenColor;
    private int defaultHighlightColor;
    private int defaultPenSize;
    private int defaultHighlightSize;
    private int defaultArrowColor;
    private int defaultArrowSize;
    /**
     * Current per-tool values, where 0 means "not chosen yet". Pen and highlight each keep their
     * own value, and the four shape tools share arrowSize and arrowColor.
     */
    private int penSize;
    private int penColor;
    private int highlightColor;
    private int highlightSize;
    private int arrowSize;
    private int arrowColor;
    /**
     * The color buttons and selectedColorButton register here in onFinishInflate. Each setPenSize,
     * setHighlightSize or setArrowSize call notifies them with the new size value.
     * onDetachedFromWindow removes them all.
     */
    private ColorObservable colorObservable = new ColorObservable();
    /**
     * Created lazily on the first onSelectedColorClicked and reused afterwards. Its seek listener
     * is bound to the tool that was checked when it was built; a later tool change does not
     * rebuild it.
     */
    PopupWindow strokeSizePopup;
    private LinearLayout fontMenuLayout;
    /**
     * While true, showPanels keeps mainToolbar hidden and restores thumbnailsView instead, and
     * onFinishInflate skips the timed hide.
     */
    private boolean thumbnailsShown;
    private View annotationButtons;
    private View undoRedoPanel;
    private View titlePanel;
    protected View mainToolbar;
    /**
     * Carries the delayed MSG_HIDE_CONTROLS message and the posted ColorClickRunnable. Both run
     * later on the looper of the thread that built this view.
     */
    protected Handler handler = new PageDetailHandler(this);

    /**
     * These are the three standard View constructors. No child lookups happen here, because the
     * children exist only after inflation ends.
     */
    public PageDetailPanel(Context context) {
        super(context);
    }

    public PageDetailPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageDetailPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A subclass that returns false here stops onFinishInflate from scheduling the timed hide
     * message.
     */
    protected boolean isPanelEnabled() {
        return true;
    }

    /**
     * A tap on the page: setPanelVisible(false) may show or hide the panels, depending on current
     * state. Removing the pending message afterwards cancels any timed hide still queued.
     */
    public void togglePanels() {
        setPanelVisible(false);
        handler.removeMessages(MSG_HIDE_CONTROLS);
    }

    /**
     * Runs the same toggle as a page tap first, so the tool-row visibility read below is the state
     * after that toggle. If the row is still visible, it clicks moreButton when no tool is
     * enabled, which forwards onSaveClicked; otherwise it re-enters showSelectedTool.
     */
    public void handleBack() {
        setPanelVisible(false);
        // setPanelVisible(false) may already have called showSelectedTool, which hides
        // annotationButtons once a tool is checked. In that case this check is false and nothing
        // else happens.
        boolean visible = annotationButtons != null && annotationButtons.getVisibility() == VISIBLE;
        if (visible) {
            if (!AnnotationToolsManager.getInstance().hasEnabledTools()) {
                if (moreButton != null) {
                    moreButton.performClick();
                }
            } else {
                showToolsIfNeeded(true);
            }
        }
    }

    public void setOnPageDetailControlPanelListener(PageDetailActionListener listener) {
        this.controlPanelListener = listener;
    }

    public void setCallback(PageDetailCallback listener) {
        this.callback = listener;
    }

    /**
     * Defaults are only stored here. They take effect the next time showSelectedTool or the stroke
     * popup reads them while the current value is 0.
     */
    public void setDefaultPenColor(int color) {
        this.defaultPenColor = color;
    }

    /**
     * Only onColorSelected calls this, and only while the pen tool is checked.
     */
    private void setPenColor(int color) {
        this.penColor = color;
    }

    public void setDefaultHighlightColor(int color) {
        this.defaultHighlightColor = color;
    }

    private void setHighlightColor(int color) {
        this.highlightColor = color;
    }

    public void setDefaultPenSize(int size) {
        this.defaultPenSize = size;
    }

    public void refreshFontMenu(boolean initializing) {
        if (fontMenuLayout == null) return;
    }

    /**
     * Stores the size and then notifies every registered color button with the same value.
     * StrokeSeekListener lives in this package and can reach these package-private setters.
     */
    final void setPenSize(int sizeIndex) {
        this.penSize = sizeIndex;
        colorObservable.notifyColorChanged(sizeIndex);
    }

    public void setDefaultHighlightSize(int size) {
        this.defaultHighlightSize = size;
    }

    final void setHighlightSize(int sizeIndex) {
        this.highlightSize = sizeIndex;
        colorObservable.notifyColorChanged(sizeIndex);
    }

    public void setDefaultArrowColor(int color) {
        this.defaultArrowColor = color;
    }

    public void setDefaultArrowSize(int size) {
        this.defaultArrowSize = size;
    }

    final void setArrowSize(int sizeIndex) {
        this.arrowSize = sizeIndex;
        colorObservable.notifyColorChanged(sizeIndex);
    }

    /**
     * The arrow, line, oval and rectangle tools share arrowColor and arrowSize. This check decides
     * that sharing in onColorSelected and the stroke popup, and showSelectedTool repeats the same
     * four ids inline.
     */
    boolean isShapeTool(int toolResId) {
        return toolResId == R.drawable.annotation_arrow_selected
                || toolResId == R.drawable.annotation_line_selected
                || toolResId == R.drawable.annotation_oval_selected
                || toolResId == R.drawable.annotation_rect_selected;
    }

    /**
     * Runs once after the layout's children exist. It must come before any method that touches the
     * view fields.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Registers as an observer before loading tools. If loadTools notifies at once, update
        // reaches updateAnnotationButtons while annotationButtonGroup is still null, and that call
        // does nothing. The explicit updateAnnotationButtons call at the end then applies the
        // list.
        AnnotationToolsManager.getInstance().addObserver(this);
        AnnotationToolsManager.getInstance().loadTools();
        // Each lookup is optional and null-checked below. redoButton is looked up only inside the
        // undoButton branch, so a layout with the undo button must also have the redo button.
        primaryView = super.findViewById(R.id.MX_PageDetail_Primary);
        secondaryPanel1 = super.findViewById(R.id.MX_PageDetail_Secondary1);
        secondaryPanel2 = super.findViewById(R.id.MX_PageDetail_Secondary2);
        // secondaryPanel2 and secondaryPanel3 start hidden. showSelectedTool and showPanels reveal
        // them later.
        if (secondaryPanel2 != null) {
            secondaryPanel2.setVisibility(View.GONE);
        }
        secondaryPanel3 = super.findViewById(R.id.MX_PageDetail_Secondary3);
        if (secondaryPanel3 != null) {
            secondaryPanel3.setVisibility(View.GONE);
        }

        fontMenuLayout = (LinearLayout) super.findViewById(R.id.ll_text_font_menu);
        // Depends on fontMenuLayout being assigned on the line above; with no font menu in the
        // layout, none of the font buttons are wired.
        initFontMenu();

        closeThumbnailsButton = (ImageButton) super.findViewById(R.id.btn_close_thumbnails);
        if (closeThumbnailsButton != null) {
            closeThumbnailsButton.setOnClickListener(this);
        }

        thumbnailsView = super.findViewById(R.id.page_detail_thumbnails);
        if (thumbnailsView != null) {
            thumbnailsView.setVisibility(GONE);
        }
        thumbnailListView = (HListView) super.findViewById(R.id.list_page_thumbnails);
        if (thumbnailListView != null) {
            // Single choice mode lets the thumbnail strip keep exactly one item marked as checked.
            thumbnailListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        mainToolbar = super.findViewById(R.id.page_detail_main_toolbar);
        if (mainToolbar != null) {
            mainToolbar.setVisibility(View.VISIBLE);
        }
        annotationButton = (ImageButton) super.findViewById(R.id.page_annotation);
        annotationButton.setVisibility(View.VISIBLE);
        if (annotationButton != null) {
            annotationButton.setOnClickListener(this);
        }
        laserPointCheckBox = (CheckBox) super.findViewById(R.id.page_detail_laser_point);
        if (laserPointCheckBox != null) {
            laserPointCheckBox.setOnCheckedChangeListener(this);
        }
        doneButton = (Button) super.findViewById(R.id.page_annotation_done);
        if (doneButton != null) {
            doneButton.setOnClickListener(this);
        }
        closeButton = (ImageButton) super.findViewById(R.id.page_detail_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }
        annotationButtonGroup = (RadioGroup) super.findViewById(R.id.annotation_button_group);
        if (annotationButtonGroup != null) {
            annotationButtonGroup.setOnCheckedChangeListener(this);
        }
        annotationButtons = super.findViewById(R.id.annotation_buttons);
        if (annotationButtons != null) {
            annotationButtons.setVisibility(GONE);
        }
        colorButtonGroup = (RadioGroup) super.findViewById(R.id.color_button_group);
        if (colorButtonGroup != null) {
            colorButtonGroup.setVisibility(GONE);
        }
        drawRadio = (RadioButton) super.findViewById(R.id.annotation_draw);
        if (drawRadio != null) {
            drawRadio.setOnClickListener(this);
        }
        highlightRadio = (RadioButton) super.findViewById(R.id.annotation_highlight);
        if (highlightRadio != null) {
            highlightRadio.setOnClickListener(this);
        }
        bubbleRadio = (RadioButton) super.findViewById(R.id.annotation_bubble);
        if (bubbleRadio != null) {
            bubbleRadio.setOnClickListener(this);
        }
        signatureRadio = (RadioButton) super.findViewById(R.id.annotation_signature);
        if (signatureRadio != null) {
            signatureRadio.setOnClickListener(this);
        }
        pictureRadio = (RadioButton) super.findViewById(R.id.annotation_picture);
        if (pictureRadio != null) {
            pictureRadio.setOnClickListener(this);
        }
        arrowRadio = (RadioButton) super.findViewById(R.id.annotation_arrow);
        if (arrowRadio != null) {
            arrowRadio.setOnClickListener(this);
        }
        selectToolRadio = (RadioButton) super.findViewById(R.id.annotation_selecttool);
        if (selectToolRadio != null) {
            selectToolRadio.setOnClickListener(this);
        }
        eraserRadio = (RadioButton) super.findViewById(R.id.annotation_eraser);
        if (eraserRadio != null) {
            eraserRadio.setOnClickListener(this);
        }
        textRadio = (RadioButton) super.findViewById(R.id.annotation_text);
        if (textRadio != null) {
            textRadio.setOnClickListener(this);
        }
        lineRadio = (RadioButton) super.findViewById(R.id.annotation_line);
        if (lineRadio != null) {
            lineRadio.setOnClickListener(this);
        }
        ovalRadio = (RadioButton) super.findViewById(R.id.annotation_oval);
        if (ovalRadio != null) {
            ovalRadio.setOnClickListener(this);
        }
        rectangleRadio = (RadioButton) super.findViewById(R.id.annotation_rectangle);
        if (rectangleRadio != null) {
            rectangleRadio.setOnClickListener(this);
        }
        moreButton = (ImageButton) super.findViewById(R.id.annotation_more);
        if (moreButton != null) {
            moreButton.setOnClickListener(this);
        }
        titleText = (TextView) super.findViewById(R.id.txt_page_title);
        if (titleText != null) {
            titleText.setOnClickListener(this);
        }
        selectedToolButton = (ImageButton) super.findViewById(R.id.page_detail_selected_tool);
        if (selectedToolButton != null) {
            selectedToolButton.setVisibility(View.GONE);
            selectedToolButton.setOnClickListener(this);
        }
        selectedColorButton = (PageDetailColorButton) super.findViewById(R.id.page_detail_selected_color);
        if (selectedColorButton != null) {
            // Seeded with the last preset and registered as an observer, so size notifications
            // reach it even before a color is picked.
            selectedColorButton.setFilledColor(PRESET_COLORS[6]);
            selectedColorButton.setVisibility(View.GONE);
            selectedColorButton.setOnClickListener(this);
            colorObservable.addObserver(selectedColorButton);
        }
        titlePanel = super.findViewById(R.id.page_title_panel);
        undoRedoPanel = super.findViewById(R.id.undo_redo_panel);
        if (undoRedoPanel != null) {
            undoRedoPanel.setVisibility(View.GONE);
        }
        undoButton = (ImageButton) super.findViewById(R.id.page_detail_undo);
        if (undoButton != null) {
            undoButton.setOnClickListener(this);
            // Both buttons stay disabled until UndoRedoStateHub calls setUndoRedoEnabled.
            undoButton.setEnabled(false);
            redoButton = (ImageButton) super.findViewById(R.id.page_detail_redo);
            redoButton.setOnClickListener(this);
            redoButton.setEnabled(false);
        }
        // Each color button is filled with its matching PRESET_COLORS entry and routes clicks
        // through onClick to onColorSelected. It also listens to colorObservable.
        colorButton1 = (PageDetailColorButton) super.findViewById(R.id.page_detail_color_1);
        if (colorButton1 != null) {
            colorButton1.setOnClickListener(this);
            colorButton1.setFilledColor(PRESET_COLORS[0]);
            colorObservable.addObserver(colorButton1);
        }
        colorButton2 = (PageDetailColorButton) super.findViewById(R.id.page_detail_color_2);
        if (colorButton2 != null) {
            colorButton2.setOnClickListener(this);
            colorButton2.setFilledColor(PRESET_COLORS[1]);
            colorObservable.addObserver(colorButton2);
        }
        colorButton3 = (PageDetailColorButton) super.findViewById(R.id.page_detail_color_3);
        if (colorButton3 != null) {
            colorButton3.setOnClickListener(this);
            colorButton3.setFilledColor(PRESET_COLORS[2]);
            colorObservable.addObserver(colorButton3);
        }
        colorButton4 = (PageDetailColorButton) super.findViewById(R.id.page_detail_color_4);
        if (colorButton4 != null) {
            colorButton4.setOnClickListener(this);
            colorButton4.setFilledColor(PRESET_COLORS[3]);
            colorObservable.addObserver(colorButton4);
        }
        colorButton5 = (PageDetailColorButton) super.findViewById(R.id.page_detail_color_5);
        if (colorButton5 != null) {
            colorButton5.setOnClickListener(this);
            colorButton5.setFilledColor(PRESET_COLORS[4]);
            colorObservable.addObserver(colorButton5);
        }
        colorButton6 = (PageDetailColorButton) super.findViewById(R.id.page_detail_color_6);
        if (colorButton6 != null) {
            colorButton6.setOnClickListener(this);
            colorButton6.setFilledColor(PRESET_COLORS[5]);
            colorObservable.addObserver(colorButton6);
        }
        colorButton7 = (PageDetailColorButton) super.findViewById(R.id.page_detail_color_7);
        if (colorButton7 != null) {
            colorButton7.setOnClickListener(this);
            colorButton7.setFilledColor(PRESET_COLORS[6]);
            colorObservable.addObserver(colorButton7);
        }
        // Applies the enabled tool list now that annotationButtonGroup and annotationButtons have
        // been looked up.
        updateAnnotationButtons(AnnotationToolsManager.getInstance().getEnabledTools());
        // From here on the hub may call setUndoRedoEnabled, which uses undoButton and redoButton
        // without null checks.
        UndoRedoStateHub.getInstance().setListener(this);
        // Schedules the automatic hide, 2000 ms after inflation, unless thumbnails are showing or
        // a subclass disables the panel.
        if (isPanelEnabled() && !thumbnailsShown) {
            handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, INTERVAL_HIDE_CONTROLS);
        }
    }

    /**
     * Hides the font menu and wires its bold and done buttons to onClick. There, notifyFontDone
     * handles their ids after the main dispatch.
     */
    private void initFontMenu() {
        if (fontMenuLayout != null) {
            fontMenuLayout.setVisibility(View.GONE);
            boldButton1 = (ImageButton) super.findViewById(R.id.btn_font_bold);
            if (boldButton1 != null) {
                boldButton1.setOnClickListener(this);
            }
            boldButton2 = (ImageButton) super.findViewById(R.id.btn_font_bold);
            if (boldButton2 != null) {
                boldButton2.setOnClickListener(this);
            }
            boldButton3 = (ImageButton) super.findViewById(R.id.btn_font_bold);
            if (boldButton3 != null) {
                boldButton3.setOnClickListener(this);
            }
            boldButton4 = (ImageButton) super.findViewById(R.id.btn_font_bold);
            if (boldButton4 != null) {
                boldButton4.setOnClickListener(this);
            }
            boldButton5 = (ImageButton) super.findViewById(R.id.btn_font_bold);
            if (boldButton5 != null) {
                boldButton5.setOnClickListener(this);
            }
            fontDoneButton = (Button) super.findViewById(R.id.btn_font_done);
            if (fontDoneButton != null) {
                fontDoneButton.setOnClickListener(this);
            }
        }
    }

    public HListView getPageThumbListView() {
        return thumbnailListView;
    }

    /**
     * Clears the flag first, so a later showPanels does not bring the strip back, and then
     * animates it out. hideThumbnailsView, by contrast, sets GONE at once and restores
     * mainToolbar.
     */
    protected void hideThumbnails() {
        thumbnailsShown = false;
        setThumbnailsVisible(false);
    }

    public void setThumbnailsVisible(boolean show) {
        if (thumbnailsView != null) {
            // The measured height is read before the view changes. It is passed for the hide
            // animation, and 0 is passed for the show animation.
            int height = thumbnailsView.getHeight();
            if (show) {
                ViewAnimationUtils.animateVisibility(thumbnailsView, 0, View.VISIBLE);
            } else {
                ViewAnimationUtils.animateVisibility(thumbnailsView, height, View.GONE);
            }
        }
    }

    /**
     * Removes every color-button observer and unregisters from the AnnotationToolsManager
     * singleton, so the singleton stops calling update on a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        colorObservable.deleteObservers();
        AnnotationToolsManager.getInstance().deleteObserver(this);
    }

    /**
     * Only ArrayList payloads are handled, and any other notification is ignored. The raw cast
     * assumes the elements are AnnotationTool instances.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof ArrayList) {
            updateAnnotationButtons((ArrayList) data);
        }
    }

    /**
     * A non-empty list changes the buttons only while the tool row is already visible, so a hidden
     * row picks up changes on the next enterAnnotationMode. A null or empty list hides every tool
     * button and clicks done, which forwards onShareClicked and exits annotation mode.
     */
    private void updateAnnotationButtons(ArrayList<AnnotationTool> tools) {
        if (annotationButtonGroup != null) {
            boolean annotationToolbarVisible = annotationButtons != null
                    && annotationButtons.getVisibility() == View.VISIBLE;
            // Example: the list changes while the row is showing. showAnnotationButtons re-filters
            // the children and re-checks one, then showAnnotationToolbar keeps the row up and
            // hides mainToolbar and the color group.
            if (tools != null && !tools.isEmpty()) {
                if (annotationToolbarVisible) {
                    showAnnotationButtons(tools);
                    showAnnotationToolbar();
                }
            } else {
                // Every child is hidden regardless of its id, because no tool remains to show.
                int count = annotationButtonGroup.getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = annotationButtonGroup.getChildAt(i);
                    child.setVisibility(View.GONE);
                }
                if (doneButton != null) {
                    doneButton.performClick();
                }
            }
        }
    }

    /**
     * Shows each child whose id matches an enabled tool and hides the rest. The last available
     * child in current child order is then checked and moved to the end of the group.
     */
    private void showAnnotationButtons(ArrayList<AnnotationTool> tools) {
        if (tools != null && !tools.isEmpty() && annotationButtonGroup != null) {
            View toFront = null;
            int count = annotationButtonGroup.getChildCount();
            // Example: children are draw, highlight, eraser, and eraser is disabled. Eraser is
            // hidden, toFront ends as highlight, and bringToFront reorders the group to draw,
            // eraser, highlight.
            for (int i = 0; i < count; i++) {
                View child = annotationButtonGroup.getChildAt(i);
                boolean availble = isToolAvailable(child, tools);
                child.setVisibility(availble ? VISIBLE : GONE);
                if (availble) {
                    toFront = child;
                }
            }
            // Checking the radio button also makes it the group's checked id, which
            // getSelectedToolResId and isDrawingTool read later.
            if (toFront instanceof Checkable) {
                ((Checkable) toFront).setChecked(true);
                bringToFront(annotationButtonGroup, toFront);
            }
        }
    }

    /**
     * The first tool whose view id matches decides the result through its enabled flag. A child
     * with no matching tool returns false, so it is hidden.
     */
    private boolean isToolAvailable(View child, List<AnnotationTool> tools) {
        for (AnnotationTool tool : tools) {
            if (child.getId() == tool.getViewId()) {
                return tool.isEnabled();
            }
        }
        return false;
    }

    public boolean isAnnotating() {
        return annotating;
    }

    public boolean isAnnotationButtonsVisible() {
        return annotationButtons != null && annotationButtons.getVisibility() == VISIBLE;
    }

    /**
     * Only the laser checkbox is wired to this listener. Its new state is forwarded as
     * onViewToggled.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.page_detail_laser_point) {
            if (controlPanelListener != null) {
                controlPanelListener.onViewToggled(buttonView, isChecked);
            }
        }
    }

    /**
     * Intentionally empty. Tool selection is handled through each radio button's onClick instead
     * of the group's checked-change event.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }

    /**
     * Dispatches on the clicked view's id. The font-menu ids match none of these branches and are
     * handled by notifyFontDone, which runs after every click.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.page_annotation) {
            enterAnnotationMode();
        } else if (id == R.id.page_annotation_done) {
            // The listener is told onShareClicked before the panel leaves annotation mode, so it
            // still sees annotating as true.
            if (this.controlPanelListener != null)
                this.controlPanelListener.onShareClicked(v);
            exitAnnotationMode();
        } else if (id == R.id.page_detail_close) {
            onCloseClicked(v);
        } else if (id == R.id.page_record) {
            onRecordClicked(v);
        } else if (id == R.id.page_detail_selected_tool) {
            onSelectedToolClicked(v);
        } else if (id == R.id.annotation_highlight
                || id == R.id.annotation_bubble
                || id == R.id.annotation_signature
                || id == R.id.annotation_picture
                || id == R.id.annotation_arrow
                || id == R.id.annotation_line
                || id == R.id.annotation_oval
                || id == R.id.annotation_rectangle
                || id == R.id.annotation_selecttool
                || id == R.id.annotation_eraser
                || id == R.id.annotation_text
                || id == R.id.annotation_draw) {
            onAnnotationRadioClicked(v);
        } else if (id == R.id.page_detail_selected_color) {
            onSelectedColorClicked(v);
        } else if (id == R.id.page_detail_color_1) {
            onColorSelected(v);
        } else if (id == R.id.page_detail_color_2) {
            onColorSelected(v);
        } else if (id == R.id.page_detail_color_3) {
            onColorSelected(v);
        } else if (id == R.id.page_detail_color_4) {
            onColorSelected(v);
        } else if (id == R.id.page_detail_color_5) {
            onColorSelected(v);
        } else if (id == R.id.page_detail_color_6) {
            onColorSelected(v);
        } else if (id == R.id.page_detail_color_7) {
            onColorSelected(v);
        } else if (id == R.id.txt_page_title) {
            onTitleClicked(v);
        } else if (id == R.id.page_detail_undo) {
            onUndoClicked(v);
        } else if (id == R.id.page_detail_redo) {
            onRedoClicked(v);
        } else if (id == R.id.btn_close_thumbnails) {
            hideThumbnailsView();
        } else if (id == R.id.annotation_more) {
            onMoreClicked(v);
        }

        // Runs for every click, but it acts only on the two font-menu ids.
        notifyFontDone(v);
    }

    private void onMoreClicked(View view) {
        if (controlPanelListener != null) {
            controlPanelListener.onSaveClicked(view);
        }
    }

    /**
     * A bold click matches a case that does nothing.
     */
    private void notifyFontDone(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_font_bold:
                break;
            case R.id.btn_font_done:
                // Posts a Token built with this code to the shared bus from BusHolder. Bus
                // subscribers elsewhere decide what it triggers.
                Token token = new Token(218);
                BusHolder.getInstance().post(token);
                break;
        }
    }

    private void onUndoClicked(View view) {
        if (controlPanelListener != null) {
            controlPanelListener.onUndoClicked(view);
        }
    }

    private void onRedoClicked(View view) {
        if (controlPanelListener != null) {
            controlPanelListener.onRedoClicked(view);
        }
    }

    private void onTitleClicked(View view) {
        if (controlPanelListener != null) {
            controlPanelListener.onRenameClicked(view);
        }
    }

    /**
     * Closes the color group and restores secondaryPanel1. It then stores the tapped preset in the
     * field for the checked tool: penColor, highlightColor, or the shared arrowColor for shapes.
     * With any other tool nothing is stored, but selectedColorButton and the listener still
     * receive the color.
     */
    private void onColorSelected(View view) {
        if (colorButtonGroup != null) {
            colorButtonGroup.setVisibility(GONE);
        }
        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(VISIBLE);
        }
        // Moving the tapped button to the end of the group changes child indexes, which is why
        // onSelectedColorClicked searches by color rather than by a fixed index.
        bringToFront(colorButtonGroup, view);
        int filledColor = ((PageDetailColorButton) view).getFilledColor();
        // Example: highlight is checked and colorButton3 is tapped. toolResId is the highlight
        // drawable, highlightColor becomes PRESET_COLORS[2], and the listener receives that value
        // through onAnnotationColorChanged.
        int toolResId = getSelectedToolResId();
        if (toolResId == R.drawable.annotation_draw_selected) {
            setPenColor(filledColor);
        } else if (toolResId == R.drawable.annotation_highlight_selected) {
            setHighlightColor(filledColor);
        } else if (isShapeTool(toolResId)) {
            arrowColor = filledColor;
        }
        if (selectedColorButton != null) {
            selectedColorButton.setVisibility(VISIBLE);
            selectedColorButton.setFilledColor(filledColor);
            if (view instanceof PageDetailColorButton) {
                selectedColorButton.setStrokeSize(((PageDetailColorButton) view).getStrokeSize());
            }
            selectedColorButton.invalidate();
        }
        if (controlPanelListener != null) {
            controlPanelListener.onAnnotationColorChanged(filledColor);
        }
    }

    /**
     * Builds a wrap-content popup that stays non-focusable, so the window behind it keeps input
     * focus. Subclasses may override this to style the popup differently.
     */
    protected PopupWindow createStrokePopup(View contentView, View.OnTouchListener touchListener) {
        PopupWindow popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xEEEEEE));
        popupWindow.setFocusable(false);
        popupWindow.setTouchable(true);
        // Because a background drawable is set, touches outside the popup dismiss it, while the
        // interceptor sees touches before the popup handles them.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchInterceptor(touchListener);
        return popupWindow;
    }

    /**
     * Forwards onSelectClicked, switches to color-picking layout, and moves the preset matching
     * the current color to the end of the group. It builds the stroke popup on first use, then
     * posts ColorClickRunnable, so the runnable runs after this click returns.
     */
    private void onSelectedColorClicked(View view) {
        if (controlPanelListener != null) {
            controlPanelListener.onSelectClicked(view);
        }
        // Passing true hides secondaryPanel1, mainToolbar and the tool row, and shows
        // colorButtonGroup.
        setSecondaryVisible(true);
        int colorIndex = -1;
        if (view instanceof PageDetailColorButton) {
            int color = ((PageDetailColorButton) view).getFilledColor();
            // The index found is a position in the current child order, not a PRESET_COLORS index.
            // Every child is cast to PageDetailColorButton, so the group may hold only those. If
            // the color matches no preset, such as a default outside the list, colorIndex stays -1
            // and nothing moves.
            for (int i = 0, count = colorButtonGroup
                    .getChildCount(); i < count; i++) {
                PageDetailColorButton colorButton = (PageDetailColorButton) colorButtonGroup
                        .getChildAt(i);
                if (color == colorButton.getFilledColor()) {
                    colorIndex = i;
                    break;
                }
            }
        }
        // This bounds check also covers the -1 left when no preset matched.
        if (colorIndex >= 0 && colorIndex < colorButtonGroup.getChildCount()) {
            View colorButton = colorButtonGroup.getChildAt(colorIndex);
            if (colorButton != null) {
                bringToFront(colorButtonGroup, colorButton);
            }
        }
        //...stroke size
        if (strokeSizePopup == null) {
            // The popup is inflated with a null parent, so its layout params come from
            // createStrokePopup rather than this panel.
            View inflate = View.inflate(getContext(), R.layout.page_detail_set_stroke_size, null);
            TextView strokeValue = (TextView) inflate.findViewById(R.id.stroke_value);
            final int selectedToolResId = getSelectedToolResId();
            SeekBar seekbar = (SeekBar) inflate.findViewById(R.id.seek_stroke_size);
            // Captures the tool that is checked right now. The listener keeps this id for the life
            // of the popup.
            seekbar.setOnSeekBarChangeListener(new StrokeSeekListener(this, selectedToolResId, strokeValue));
            // Seek progress is size minus one, and the default is used while the current size is
            // 0. Example: penSize 0 and defaultPenSize 4 give progress 3; penSize 2 gives progress
            // 1. Tools outside pen, highlight and shapes leave progress at the layout's initial
            // value.
            if (selectedToolResId == R.drawable.annotation_draw_selected) {
                if (penSize == 0) {
                    seekbar.setProgress(defaultPenSize - 1);
                } else {
                    seekbar.setProgress(penSize - 1);
                }
            } else if (selectedToolResId == R.drawable.annotation_highlight_selected) {
                if (highlightSize == 0) {
                    seekbar.setProgress(defaultHighlightSize - 1);
                } else {
                    seekbar.setProgress(highlightSize - 1);
                }
            } else if (isShapeTool(selectedToolResId)) {
                if (arrowSize == 0) {
                    seekbar.setProgress(defaultArrowSize - 1);
                } else {
                    seekbar.setProgress(arrowSize - 1);
                }
            }
            strokeSizePopup = createStrokePopup(inflate, new StrokePopupTouchListener(PageDetailPanel.this));
            strokeSizePopup.setOnDismissListener(new StrokeDismissListener(this));
        }
        // Posting defers the runnable until after the current click and the visibility changes
        // above have been processed.
        handler.post(new ColorClickRunnable(this, view));
    }

    public boolean isControlsHidden() {
        return controlsHidden;
    }

    /**
     * Only the title panel and the flag change here. Later show and hide calls consult the flag
     * before involving the callback.
     */
    public void hideControls() {
        controlsHidden = true;
        if (titlePanel != null) {
            titlePanel.setVisibility(GONE);
        }
    }

    /**
     * While annotating, the flag clears but the title stays hidden, because showSelectedTool hid
     * it.
     */
    public void showControls() {
        controlsHidden = false;
        if (!annotating && titlePanel != null) {
            titlePanel.setVisibility(VISIBLE);
        }
    }

    public void onPanelShown() {

    }

    public void onPanelHidden() {

    }

    /**
     * Removes the pending timed hide before forwarding, so the controls stay up after a record
     * tap.
     */
    private void onRecordClicked(View view) {
        handler.removeMessages(MSG_HIDE_CONTROLS);
        if (controlPanelListener != null) {
            controlPanelListener.onRecordClicked(view);
        }
    }

    private void onCloseClicked(View view) {
        if (controlPanelListener != null) {
            controlPanelListener.onCloseClicked(view);
        }
    }

    public void setPageTitle(String name) {
        if (titleText != null) {
            titleText.setText(name);
        }
    }

    /**
     * When the listener can record, this only forwards onEditEnd and leaves the panel as it is.
     */
    public void enterAnnotationMode() {
        // Otherwise it hides secondaryPanel1 and forwards onEditEnd. It then swaps the main
        // toolbar for the tool row and reports the checked radio id, which is -1 when nothing is
        // checked.
        if (controlPanelListener != null && controlPanelListener.canRecord()) {
            controlPanelListener.onEditEnd();
        } else {
            if (secondaryPanel1 != null) {
                secondaryPanel1.setVisibility(GONE);
            }
            if (controlPanelListener != null) {
                controlPanelListener.onEditEnd();
            }
            // The tool buttons are re-filtered only on first entry. While annotating, the existing
            // checked tool is kept instead of being reset to the last available one.
            if (!annotating) {
                showAnnotationButtons(AnnotationToolsManager.getInstance().getEnabledTools());
            }
            showAnnotationToolbar();
            if (controlPanelListener != null && annotationButtonGroup != null) {
                controlPanelListener.onPageIndexChanged(annotationButtonGroup.getCheckedRadioButtonId());
            }
        }
    }

    /**
     * Reverses showSelectedTool: it clears annotating, hides done, restores the title, unchecks
     * the laser, and hides the selected tool, color button and undo/redo row. It then shows
     * secondaryPanel1 and the main toolbar before forwarding onEditStart. doneButton is used here
     * and in showSelectedTool without a null check, so the layout must provide it.
     */
    public void exitAnnotationMode() {
        annotating = false;
        doneButton.setVisibility(GONE);
        if (titlePanel != null) {
            titlePanel.setVisibility(VISIBLE);
        }
        if (laserPointCheckBox != null) {
            laserPointCheckBox.setChecked(false);
        }
        if (selectedColorButton != null) {
            selectedColorButton.setVisibility(GONE);
        }
        if (selectedToolButton != null) {
            selectedToolButton.setVisibility(GONE);
        }
        if (undoRedoPanel != null) {
            undoRedoPanel.setVisibility(GONE);
        }
        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(VISIBLE);
        }
        if (undoRedoPanel != null) {
            undoRedoPanel.setVisibility(GONE);
        }
        restoreMainToolbar();
        if (controlPanelListener != null) {
            controlPanelListener.onEditStart();
        }
    }

    /**
     * Shows the main toolbar and hides both the tool row and the color group. The host is asked to
     * show its controls only while controlsHidden is true.
     */
    private void restoreMainToolbar() {
        if (mainToolbar != null) {
            mainToolbar.setVisibility(View.VISIBLE);
        }
        if (annotationButtons != null) {
            annotationButtons.setVisibility(View.GONE);
        }
        if (colorButtonGroup != null) {
            colorButtonGroup.setVisibility(View.GONE);
        }
        // Example: after hideControls, controlsHidden is true, so setControlsHidden(false) is
        // sent. After showControls, nothing is sent.
        if (callback != null && controlsHidden) {
            callback.setControlsHidden(false);
        }
    }

    /**
     * The inverse of restoreMainToolbar, without the callback: the tool row becomes the only
     * toolbar showing, and the color group closes.
     */
    private void showAnnotationToolbar() {
        if (mainToolbar != null) {
            mainToolbar.setVisibility(View.GONE);
        }
        if (annotationButtons != null) {
            annotationButtons.setVisibility(View.VISIBLE);
        }
        if (colorButtonGroup != null) {
            colorButtonGroup.setVisibility(View.GONE);
        }
    }

    /**
     * true selects the color-picking layout and false reverses only secondaryPanel1 and the color
     * group; both cases hide mainToolbar and the tool row. The host is sent !visible only while
     * controlsHidden is true.
     */
    private void setSecondaryVisible(boolean visible) {
        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(visible ? GONE : VISIBLE);
        }
        if (mainToolbar != null) {
            mainToolbar.setVisibility(View.GONE);
        }
        if (annotationButtons != null) {
            annotationButtons.setVisibility(View.GONE);
        }
        if (colorButtonGroup != null) {
            colorButtonGroup.setVisibility(visible ? VISIBLE : View.GONE);
        }
        if (callback != null && controlsHidden) {
            callback.setControlsHidden(!visible);
        }
    }

    /**
     * Leaves the active tool and returns to the tool row. annotating stays true, so done remains
     * visible and setPanelVisible(false) stays inert until exitAnnotationMode.
     */
    private void onSelectedToolClicked(View view) {
        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(View.GONE);
        }
        if (secondaryPanel2 != null) {
            secondaryPanel2.setVisibility(View.GONE);
        }
        if (controlPanelListener != null) {
            controlPanelListener.onDeleteClicked(view);
        }
        if (selectedToolButton != null) {
            selectedToolButton.setVisibility(View.GONE);
            // Resource 0 clears the image, so a stale tool icon does not flash when the button is
            // shown again.
            selectedToolButton.setImageResource(0);
        }
        if (selectedColorButton != null) {
            selectedColorButton.setVisibility(View.GONE);
        }
        showAnnotationToolbar();
    }

    /**
     * Switches the panel into tool-use mode for the checked tool. It does nothing when
     * getSelectedToolResId returns 0, meaning no group, no enabled tools or no checked radio.
     */
    public void showSelectedTool() {
        int resID = getSelectedToolResId();
        if (resID != 0) {
            // Entry steps happen once per annotation session. Repeated calls while annotating skip
            // them and only refresh the layout and the color button.
            if (!annotating) {
                annotating = true;
                doneButton.setVisibility(VISIBLE);
                if (titlePanel != null) {
                    titlePanel.setVisibility(GONE);
                }
                if (laserPointCheckBox != null) {
                    laserPointCheckBox.setChecked(false);
                }
            }
            // Reports the checked radio id. onAnnotationRadioClicked reports the clicked id again
            // right after this.
            if (controlPanelListener != null && annotationButtonGroup != null) {
                controlPanelListener.onPageIndexChanged(annotationButtonGroup.getCheckedRadioButtonId());
            }
            if (mainToolbar != null) {
                mainToolbar.setVisibility(View.GONE);
            }
            if (annotationButtons != null) {
                annotationButtons.setVisibility(View.GONE);
            }
            if (colorButtonGroup != null) {
                colorButtonGroup.setVisibility(View.GONE);
            }
            if (undoRedoPanel != null) {
                undoRedoPanel.setVisibility(View.VISIBLE);
            }

            if (callback != null && controlsHidden) {
                callback.setControlsHidden(true);
            }
            if (primaryView != null) {
                primaryView.setVisibility(VISIBLE);
            }
            if (secondaryPanel1 != null) {
                secondaryPanel1.setVisibility(VISIBLE);
            }
            if (secondaryPanel2 != null) {
                secondaryPanel2.setVisibility(VISIBLE);
            }
            if (secondaryPanel3 != null) {
                secondaryPanel3.setVisibility(VISIBLE);
            }
            if (selectedToolButton != null) {
                selectedToolButton.setVisibility(VISIBLE);
                selectedToolButton.setImageResource(resID);
            }
            if (selectedColorButton != null) {
                // Color and size resolve per tool group, with the default used while the current
                // value is 0. Example: highlight checked, highlightColor 0 and highlightSize 5
                // give the default color with stroke size 5. Eraser or text match no branch and
                // keep the button's previous values.
                if (resID == R.drawable.annotation_draw_selected) {
                    if (penColor == 0) {
                        selectedColorButton.setFilledColor(defaultPenColor);
                    } else {
                        selectedColorButton.setFilledColor(penColor);
                    }
                    if (penSize == 0) {
                        selectedColorButton.setStrokeSize(defaultPenSize);
                    } else {
                        selectedColorButton.setStrokeSize(penSize);
                    }
                } else if (resID == R.drawable.annotation_highlight_selected) {
                    if (highlightColor == 0) {
                        selectedColorButton.setFilledColor(defaultHighlightColor);
                    } else {
                        selectedColorButton.setFilledColor(highlightColor);
                    }
                    if (highlightSize == 0) {
                        selectedColorButton.setStrokeSize(defaultHighlightSize);
                    } else {
                        selectedColorButton.setStrokeSize(highlightSize);
                    }
                } else if (resID == R.drawable.annotation_arrow_selected
                        || resID == R.drawable.annotation_line_selected
                        || resID == R.drawable.annotation_oval_selected
                        || resID == R.drawable.annotation_rect_selected) {
                    if (arrowColor == 0) {
                        selectedColorButton.setFilledColor(defaultArrowColor);
                    } else {
                        selectedColorButton.setFilledColor(arrowColor);
                    }
                    if (arrowSize == 0) {
                        selectedColorButton.setStrokeSize(defaultArrowSize);
                    } else {
                        selectedColorButton.setStrokeSize(arrowSize);
                    }
                }
                // The button shows only for the six ids that isDrawingTool accepts, which are the
                // same tools as the three branches above.
                selectedColorButton.setVisibility(isDrawingTool() ? VISIBLE : GONE);
                if (controlPanelListener != null) {
                    // The listener is updated even when the button is hidden, so for tools like
                    // eraser it receives whatever color and size the button last held.
                    controlPanelListener.onAnnotationColorChanged(selectedColorButton.getFilledColor());
                    controlPanelListener.onPageRangeChanged(resID, selectedColorButton.getStrokeSize());
                }
            }
            if (callback != null && controlsHidden) {
                callback.setControlsHidden(true);
            }
        }
    }

    /**
     * Controls whether the annotation entry button and the laser checkbox are shown.
     */
    public void setAnnotationVisibility(boolean enable, boolean enableLaser) {
        if (annotationButton != null) {
            annotationButton.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
        if (laserPointCheckBox != null) {
            laserPointCheckBox.setVisibility(enableLaser ? VISIBLE : GONE);
            // Unchecking a checked laser box fires onCheckedChanged, so the listener receives
            // onViewToggled with false. If the box is already unchecked, no event fires.
            if (!enableLaser) {
                laserPointCheckBox.setChecked(false);
            }
        }
    }

    /**
     * Maps the checked radio id to its selected-state drawable. It returns 0 when the group is
     * missing, no tool is enabled, or nothing is checked, since -1 matches no branch.
     * showSelectedTool treats 0 as "no tool".
     */
    private int getSelectedToolResId() {
        int resID = 0;
        if (annotationButtonGroup != null && AnnotationToolsManager.getInstance().hasEnabledTools()) {
            int id = annotationButtonGroup.getCheckedRadioButtonId();
            if (id == R.id.annotation_highlight) {
                resID = R.drawable.annotation_highlight_selected;
            } else if (id == R.id.annotation_picture) {
                resID = R.drawable.annotation_picture_selected;
            } else if (id == R.id.annotation_arrow) {
                resID = R.drawable.annotation_arrow_selected;
            } else if (id == R.id.annotation_selecttool) {
                resID = R.drawable.annotation_selecttool_selected;
            } else if (id == R.id.annotation_eraser) {
                resID = R.drawable.annotation_eraser_selected;
            } else if (id == R.id.annotation_text) {
                resID = R.drawable.annotation_text_selected;
            } else if (id == R.id.annotation_bubble) {
                resID = R.drawable.annotation_text_speech_bubble_selected;
            } else if (id == R.id.annotation_signature) {
                resID = R.drawable.annotation_signature_selected;
            } else if (id == R.id.annotation_line) {
                resID = R.drawable.annotation_line_selected;
            } else if (id == R.id.annotation_oval) {
                resID = R.drawable.annotation_oval_selected;
            } else if (id == R.id.annotation_rectangle) {
                resID = R.drawable.annotation_rect_selected;
            } else if (id == R.id.annotation_draw) {
                resID = R.drawable.annotation_draw_selected;
            }
        }
        return resID;
    }

    /**
     * Returns true for the six tools that carry a color and stroke size. Unlike
     * getSelectedToolResId, it ignores whether any tools are enabled.
     */
    private boolean isDrawingTool() {
        boolean allowedStroke = false;
        if (annotationButtonGroup != null) {
            int id = annotationButtonGroup.getCheckedRadioButtonId();
            allowedStroke = (id == R.id.annotation_draw
                    || id == R.id.annotation_highlight
                    || id == R.id.annotation_arrow
                    || id == R.id.annotation_line
                    || id == R.id.annotation_oval
                    || id == R.id.annotation_rectangle);
        }
        return allowedStroke;
    }

    /**
     * Moves the tapped radio button to the end of the group, then enters tool mode for whichever
     * radio is now checked.
     */
    private void onAnnotationRadioClicked(View view) {
        bringToFront(annotationButtonGroup, view);
        showSelectedTool();
        if (controlPanelListener != null) {
            // The listener receives onPageIndexChanged twice per tap, once inside showSelectedTool
            // when a tool is checked, and once here with the tapped view's id.
            controlPanelListener.onPageIndexChanged(view.getId());
        }
    }

    /**
     * Removing and re-adding appends the child as the group's last child. The group must be
     * non-null.
     */
    private void bringToFront(RadioGroup group, View child) {
        int count = group.getChildCount();
        int radioIndex = group.indexOfChild(child);
        // Example: with 4 children and the child at index 1, it is moved to index 3; a child
        // already at index 3 is left alone. With an empty group, -1 equals count - 1, so nothing
        // happens.
        if (child != null && radioIndex != count - 1) {
            group.removeView(child);
            group.addView(child);
        }
    }

    /**
     * Requires primaryView to exist. setPanelVisible calls this on every tap outside annotation
     * mode.
     */
    public boolean isPrimaryVisible() {
        return primaryView.getVisibility() == View.VISIBLE;
    }

    /**
     * true always shows the panels. false is a tap toggle, ignored while annotating. If the tool
     * row is visible the tap enters the checked tool instead; otherwise hidden panels are shown
     * and visible ones are hidden.
     */
    protected void setPanelVisible(boolean primaryVisible) {
        if (primaryVisible) {
            showPanels();
        } else if (!annotating) {
            boolean oldVisible = isPrimaryVisible();
            // Example: not annotating, with the tool row GONE and primaryView visible. updated is
            // false and oldVisible is true, so hidePanels runs.
            boolean updated = showToolsIfNeeded(false);
            if (!updated) {
                if (!oldVisible) {
                    showPanels();
                } else {
                    hidePanels();
                }
            }
        }
    }

    public void onDisplayChanged(boolean show) {
    }

    /**
     * Returns true whenever it calls showSelectedTool, even if that call found no checked tool and
     * changed nothing.
     */
    private boolean showToolsIfNeeded(boolean visible) {
        if (visible || isAnnotationButtonsVisible()) {
            showSelectedTool();
            return true;
        }
        return false;
    }

    /**
     * Does not touch the tool row or the color group; those are switched by the annotation-mode
     * methods.
     */
    protected void showPanels() {
        if (mainToolbar != null && !thumbnailsShown) {
            mainToolbar.setVisibility(View.VISIBLE);
        }
        if (primaryView != null) {
            primaryView.setVisibility(View.VISIBLE);
        }
        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(View.VISIBLE);
        }
        if (secondaryPanel2 != null) {
            // secondaryPanel2 belongs to tool-use mode, so outside annotation it stays hidden even
            // when the other panels are shown.
            secondaryPanel2.setVisibility(annotating ? View.VISIBLE : View.GONE);
        }
        if (secondaryPanel3 != null) {
            secondaryPanel3.setVisibility(View.VISIBLE);
        }
        if (thumbnailsView != null && thumbnailsShown) {
            thumbnailsView.setVisibility(View.VISIBLE);
        }

        if (callback != null && controlsHidden) {
            callback.setControlsHidden(false);
        }
    }

    /**
     * Removes the pending timed hide first, because hiding now makes it redundant.
     */
    protected void hidePanels() {
        handler.removeMessages(MSG_HIDE_CONTROLS);
        if (mainToolbar != null) {
            mainToolbar.setVisibility(View.GONE);
        }

        // Only the view is hidden. thumbnailsShown stays true, so the next showPanels brings the
        // strip back.
        if (thumbnailsView != null && thumbnailsShown) {
            thumbnailsView.setVisibility(View.GONE);
        }

        if (primaryView != null) {
            primaryView.setVisibility(View.GONE);
        }

        if (secondaryPanel1 != null) {
            secondaryPanel1.setVisibility(View.GONE);
        }
        if (secondaryPanel2 != null) {
            secondaryPanel2.setVisibility(View.GONE);
        }
        if (secondaryPanel3 != null) {
            secondaryPanel3.setVisibility(View.GONE);
        }

        if (callback != null && controlsHidden) {
            callback.setControlsHidden(true);
        }
    }

    /**
     * Shows the strip at once, without animation, in place of the main toolbar. The flag makes
     * later showPanels calls keep it that way.
     */
    protected void showThumbnails() {
        thumbnailsShown = true;
        if (mainToolbar != null) {
            mainToolbar.setVisibility(View.GONE);
        }
        if (thumbnailsView != null) {
            thumbnailsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The close-thumbnails button leads here. Unlike hideThumbnails, it skips the animation and
     * puts the main toolbar back.
     */
    protected void hideThumbnailsView() {
        thumbnailsShown = false;
        if (mainToolbar != null) {
            mainToolbar.setVisibility(View.VISIBLE);
        }
        if (thumbnailsView != null) {
            thumbnailsView.setVisibility(View.GONE);
        }
    }

    /**
     * Called by UndoRedoStateHub after onFinishInflate registers this panel. Both buttons must
     * exist, since neither is null-checked.
     */
    @Override
    public void setUndoRedoEnabled(boolean undoEnabled, boolean redoEnable) {
        this.undoButton.setEnabled(undoEnabled);
        this.redoButton.setEnabled(redoEnable);
    }

    /**
     * Uses the java.util.Observable notify pattern to push stroke sizes to the color buttons
     * registered in onFinishInflate.
     */
    private class ColorObservable extends Observable {

        public void notifyColorChanged(int colorIndex) {
            // Observable.notifyObservers does nothing unless the changed flag is set, and it
            // clears the flag after notifying. Each observer's update receives the value boxed as
            // an Integer.
            super.setChanged();
            super.notifyObservers(colorIndex);
        }
    }
}
