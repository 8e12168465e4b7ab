package com.belrazo.binder.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The page panel of a live sharing session. The presenter may annotate (and point with the laser)
 * on pages that can be viewed and are supported; attendees see the panel without those tools.
 * The panel hides by itself unless the user is annotating.
 */
public class LiveSharingActionPanel extends PageDetailPanel {

    private boolean presenterMode;
    private boolean attendeeMode;
    private boolean annotationEnabled = true;
    private boolean pageViewable = true;
    private boolean pageUnsupported;
    private boolean panelShown = true;

    public LiveSharingActionPanel(Context context) {
        super(context);
    }

    public LiveSharingActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveSharingActionPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPresenterMode(boolean presenter) {
        this.presenterMode = presenter;
        updateAnnotationTools();
    }

    public boolean isPresenterMode() {
        return presenterMode;
    }

    public void setAttendeeMode(boolean attendee) {
        this.attendeeMode = attendee;
        updateAnnotationTools();
    }

    public boolean isAttendeeMode() {
        return attendeeMode;
    }

    /** Whether annotating is allowed to this user at all. */
    public void setAnnotationEnabled(boolean enabled) {
        this.annotationEnabled = enabled;
        if (!enabled && isAnnotating()) {
            exitAnnotationMode();
        }
        updateAnnotationTools();
    }

    /** The state of the page shown: whether it can be viewed, and whether it is unsupported. */
    public void setPageState(boolean viewable, boolean unsupported) {
        this.pageViewable = viewable;
        this.pageUnsupported = unsupported;
        if ((!viewable || unsupported) && isAnnotating()) {
            exitAnnotationMode();
        }
        updateAnnotationTools();
    }

    private void updateAnnotationTools() {
        boolean pageOk = pageViewable && !pageUnsupported;
        boolean annotate = annotationEnabled && !attendeeMode && pageOk;
        boolean laser = presenterMode && pageOk;
        setAnnotationVisibility(annotate, laser);
    }

    @Override
    protected void showPanels() {
        super.showPanels();
        panelShown = true;
    }

    @Override
    protected void hidePanels() {
        super.hidePanels();
        panelShown = false;
    }

    public boolean isPanelShown() {
        return panelShown;
    }

    /** Whether the panel hides by itself: it does unless the user is annotating. */
    public boolean isAutoHide() {
        return !isAnnotating();
    }

    /** Hides the panel, unless the user is annotating. */
    public void hidePanel() {
        if (!isAnnotating()) {
            hidePanels();
        }
    }

    /** Hides the panel now, leaving annotation mode if the user was in it. */
    public void hideNow() {
        if (isAnnotating()) {
            exitAnnotationMode();
        }
        hidePanels();
    }

    /**
     * Back to the panel's state for a page shown anew: out of annotation mode, tools as the modes
     * allow, the panel shown to the presenter and hidden to the others.
     */
    public void reset() {
        if (isAnnotating()) {
            exitAnnotationMode();
        }
        updateAnnotationTools();
        if (presenterMode) {
            showPanels();
        } else {
            hidePanels();
        }
    }
}
