/*
 * Runs a page-detail screen: a pager of pages, a thumbnail strip and a comment fragment that all
 * follow the selected page held in the PageViewManager singleton, plus an action panel for
 * annotating and the NoteRecorder singleton for recording clips. A swipe or a thumbnail tap goes
 * through onPageSelected, which sets the selected page, reloads comments and moves the strip's
 * check. Recording starts in onStartRecording through setRecording(true). Done or pause on the
 * record panel calls setRecording(false), which shows a loading HUD, captures the pager and stops
 * the recorder. The recorder callback onRecordingSaved then reads the clip's metadata and opens
 * the share screen.
 */
package com.belrazo.binder.pageview;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BasePage;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.PageNode;
import com.belrazo.binder.media.NoteRecorder;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.overlay.EditorState;
import com.belrazo.binder.share.SharePageView;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.DateUtil;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.PageDetailActionPanel;
import com.belrazo.binder.widget.PageDetailPanel;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.binder.widget.RecordPanel;
import com.belrazo.jhk.R;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.FileInputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PageDetailBase extends BasePageViewFragment implements NoteRecorder.RecorderCallback, RecordPanel.OnRecordPanelListener {
    private static Logger log = LoggerFactory.getLogger(PageDetailBase.class);

    /**
     * Inflated from its stub in initViews and null before that. Most methods check for null, but
     * onViewCreated, onPageSelected, onItemClick and token 111 use it directly, so they need
     * initViews to have run first.
     */
    private PageDetailPanel actionPanel;

    /**
     * Reloads the page list from loadPageList and pushes the same list to both the pager adapter
     * and the thumbnail adapter.
     */
    @Override
    protected void refreshPages() {
        // pages is set before either adapter is loaded, so both receive the same list.
        pages = loadPageList();

        // If the list is null, the pager adapter logs it and keeps its old pages without notifying
        // the pager.
        pagesAdapter.setPages(pages);
        thumbsAdapter.reloadPages(pages);
    }

    /**
     * Both adapters exist before any view does, so onViewCreated and refreshPages can rely on
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        thumbsAdapter = new PageThumbsAdapter(BinderApplicationDelegate.getContext());
        // The child fragment manager makes each page a child of this fragment, which is why
        // onAttachFragment is overridden. sdkModel is handed over as it stands now, so assigning
        // the field again later does not reach the adapter.
        pagesAdapter = new PagesViewPagerAdapter(getChildFragmentManager(), sdkModel);
    }

    /**
     * The pages are this fragment's children, whose attaching the support library reports here
     * rather than to the host: the host hands each page its listener, as for its own fragments.
     */
    @Override
    public void onAttachFragment(android.support.v4.app.Fragment childFragment) {
        super.onAttachFragment(childFragment);
        getActivity().onAttachFragment(childFragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On a fresh start a new CommentFragment is added. After a restore the child manager has
        // already recreated it, so it is found by its container id instead, which avoids adding a
        // second one.
        if (savedInstanceState == null) {
            commentFragment = new CommentFragment();

            FragmentManager childFragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            transaction.add(R.id.layout_comments_holder, commentFragment);
            transaction.commit();
            // commit only schedules the add, and executePendingTransactions carries it out now.
            // The fragment is therefore attached before its listener and binder are set below.
            childFragmentManager.executePendingTransactions();
        } else {
            commentFragment = (CommentFragment) getChildFragmentManager().findFragmentById(R.id.layout_comments_holder);
        }

        // findFragmentById can give null after a restore. Without a comment fragment,
        // updateComments does nothing.
        if (commentFragment != null) {
            commentFragment.setListener(this);
            commentFragment.setBinder(sdkModel);
        }

        HListView pageThumbListView = actionPanel.getPageThumbListView();
        pageThumbListView.setAdapter(thumbsAdapter);
        pageThumbListView.setOnItemClickListener(this);

        // Checks the pager's current item in the strip and scrolls to it; there is no pager yet on
        // some paths, and -1 is skipped.
        if (pager != null) {
            int pos = pager.getCurrentItem();
            if (pos != -1) {
                pageThumbListView.setItemChecked(pos, true);
                pageThumbListView.setSelection(pos);
            }
        }
    }

    /**
     * Gives the comment fragment the BasePage of the selected page. fetchHandleResult is tried
     * first, then fetchResult(pi, null) if that gives null, so setItems can still receive null.
     * Nothing happens without a comment fragment, a model or a selected page.
     */
    private void updateComments() {
        if (commentFragment != null) {
            PageItem pi = getCurrentPage();
            if (sdkModel != null && pi != null) {
                BasePage bp = sdkModel.fetchHandleResult(pi);
                if (bp == null) {
                    bp = sdkModel.fetchResult(pi, null);
                }
                commentFragment.setItems(bp);
            }
        }
    }

    /**
     * Menu visibility reaches the screen only as the panel's onDisplayChanged, and is a no-op
     * before initViews.
     */
    @Override
    protected void setMenuVisible(final boolean visible) {
        if (actionPanel != null) {
            actionPanel.onDisplayChanged(visible);
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // the page shown becomes the current page that More's actions read; a file opened stays current while its page shows
        if (indexOfSamePage(getCurrentPage()) != position) {
            setCurrentPage(getPageAt(position));
        }
        updateComments();

        // Keeps the strip in step with a swipe by checking and scrolling to the new position. This
        // is skipped until the strip has its adapter.
        HListView listView = actionPanel.getPageThumbListView();
        if (listView != null && listView.getAdapter() != null) {
            listView.setItemChecked(position, true);
            listView.setSelection(position);
        }
    }

    /**
     * After the superclass handles the thumbnail tap, the tapped thumbnail is marked checked at
     * once, without waiting for onPageSelected.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        HListView listView = actionPanel.getPageThumbListView();
        if (listView != null) {
            listView.setItemChecked(position, true);
        }
    }

    /**
     * After the base ends the session, the record panel is released and the action panel is sent
     * back with handleBack. Each step is skipped when its object is null.
     */
    @Override
    protected void endRecordingSession() {
        super.endRecordingSession();

        if (recordPanel != null) {
            recordPanel.release();
        }

        if (actionPanel != null) {
            actionPanel.handleBack();
        }
    }

    /**
     * Annotating starts as the panel's annotate button starts it, the tools shown.
     */
    @Override
    public void enableAnnotation(boolean enabled) {
        super.enableAnnotation(enabled);
        // Only enabling reaches the panel; disabling goes to the superclass alone and leaves the
        // panel's annotation mode as it is.
        if (enabled && actionPanel != null) {
            actionPanel.enterAnnotationMode();
        }
    }

    /**
     * Returns true, after calling the panel's showSelectedTool, when checkDoc is set or the
     * annotation buttons are visible. It returns false otherwise, and always false before
     * initViews.
     */
    @Override
    public boolean canExit(boolean checkDoc) {
        boolean needComplete = false;

        if (actionPanel != null) {
            if (checkDoc || actionPanel.isAnnotationButtonsVisible()) {
                actionPanel.showSelectedTool();
                needComplete = true;
            }
        }

        return needComplete;
    }

    /**
     * The page set is read from the shared PageViewManager, which onVisibilityChanged updates.
     */
    @Override
    protected PageNode getPage() {
        return PageViewManager.getInstance().getPageSet();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * Inflates the action panel layout into its stub and keeps it in actionPanel. For users who
     * cannot edit pages, annotation buttons, secondary controls and tools are hidden at the start.
     */
    @Override
    protected void initViews(View view) {
        ViewStub stub = (ViewStub) view.findViewById(R.id.MX_ActionPanel_Stub);
        stub.setLayoutResource(R.layout.page_detail_action_panel);

        PageDetailActionPanel panel = (PageDetailActionPanel) stub.inflate().findViewById(R.id.MX_PageDetail_ActionPanel);
        if (!canEditPages()) {
            panel.setAnnotationVisibility(false, false);
            panel.setSecondaryVisible(false);
            panel.showToolsIfNeeded(false);
        }

        actionPanel = panel;

        actionPanel.setOnPageDetailControlPanelListener(this);
        actionPanel.setCallback(this);
        // Default sizes and colors for the pen, highlight and arrow tools; each color number is an
        // index into EditorState.COLORS.
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(EditorState.COLORS[3]);
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(EditorState.COLORS[6]);
        actionPanel.setDefaultArrowSize(9);
        actionPanel.setDefaultArrowColor(EditorState.COLORS[6]);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        log.debug("PageDetail", "onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        // Registers this fragment as the recorder singleton's RecorderCallback, so its recorder
        // callbacks are directed here.
        NoteRecorder.getInstance().setListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, but a startRecording request in the arguments is acted on only
        // once, because the key is removed.
        checkPendingRecording();
    }

    @Override
    public void onPause() {
        super.onPause();

        // An active recording is stopped, with stopRecording(true), only when the activity is
        // finishing. A pause while the activity is not finishing leaves it running.
        if (getActivity().isFinishing()) {
            if (NoteRecorder.getInstance().isRecording()) {
                NoteRecorder.getInstance().stopRecording(true);
            }
        }
    }

    /**
     * Passes isVisible on as the panel's recording-enabled flag. The instanceof test also covers a
     * null actionPanel.
     */
    @Override
    public void setControlsHidden(boolean isVisible) {
        if (actionPanel instanceof PageDetailActionPanel) {
            ((PageDetailActionPanel) actionPanel).setRecordingEnabled(isVisible);
        }
    }

    /**
     * Hides the panel controls before starting. If audio cannot be initialised, setRecording shows
     * a toast instead of starting.
     */
    @Override
    protected void onStartRecording() {
        if (actionPanel != null) {
            actionPanel.hideControls();
        }

        setRecording(true);
    }

    /**
     * Brings back the controls and refreshes the panel for the selected page before
     * setRecording(false) stops the recorder.
     */
    @Override
    public void onRecordDoneClicked(View view) {
        if (actionPanel != null) {
            actionPanel.showControls();
        }
        updateForPage(getCurrentPage());

        setRecording(false);
    }

    /**
     * The panel is refreshed for the selected page before the recorder singleton resumes.
     */
    @Override
    public void onRecordResumed() {
        updateForPage(getCurrentPage());
        NoteRecorder.getInstance().resume();
    }

    @Override
    public void onRecordPaused() {
        NoteRecorder.getInstance().pause();
    }

    /**
     * The selected page comes from PageViewManager's getSelectedPage. It is not its
     * getCurrentPage, which getDefaultPage returns and onVisibilityChanged sets.
     */
    @Override
    protected PageItem getCurrentPage() {
        return PageViewManager.getInstance().getSelectedPage();
    }

    @Override
    public void setCurrentPage(PageItem pi) {
        PageViewManager.getInstance().setSelectedPage(pi);
    }

    @Override
    protected PageItem getDefaultPage() {
        return PageViewManager.getInstance().getCurrentPage();
    }

    /**
     * Starting requires initAudioRecord to succeed; if it fails, only a failure toast shows.
     * Otherwise the recorder starts and the model is marked ready.
     */
    private void setRecording(boolean isRecording) {
        if (isRecording && !NoteRecorder.getInstance().initAudioRecord()) {
            UiUtils.showLongToast(BinderApplicationDelegate.getContext(), R.string.Recording_Belrazo_Clip_failed);
        } else {
            if (isRecording) {
                NoteRecorder.getInstance().start();

                if (sdkModel != null) {
                    sdkModel.setReady(true);
                }
            } else {
                // Stopping shows a loading HUD that cannot be cancelled (onRecordingSaved calls
                // ProgressHud.dismissLocked) and clears the model's ready flag. It then captures
                // the pager with captureWatermarkedView before calling stopRecording(false).
                log.error("PageDetail", "onStopRec lock screen");
                ProgressHud.showLoadingCancelable(getActivity(), false);
                if (sdkModel != null) {
                    sdkModel.setReady(false);
                }
                NoteRecorder.getInstance().captureWatermarkedView(pager);
                NoteRecorder.getInstance().stopRecording(false);
            }
        }
    }

    /**
     * Starts recording through the superclass's onRecordClicked when the arguments hold
     * startRecording=true. The key is removed first so that a later resume does not start it
     * again.
     */
    private void checkPendingRecording() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("startRecording") && bundle.getBoolean("startRecording")) {
                bundle.remove("startRecording");
                super.onRecordClicked(null);
            }
        }
    }

    /**
     * Captures the given view through the recorder's captureView only while it is recording;
     * otherwise it does nothing.
     */
    private void handleRecordClick(final View v) {
        if (NoteRecorder.getInstance().isRecording()) {
            NoteRecorder.getInstance().captureView(v);
        }
    }

    @Override
    @com.squareup.otto.Subscribe
    public void processEvent(Token token) {
        switch (token.getType()) {
            case 114:
                handleRecordClick(pager);
                break;
            case 116:
                handleRecordClick(pager);
                break;
            case 111:
                // a tap on the page also shows or hides the bars
                actionPanel.togglePanels();
                super.processEvent(token);
                break;
            default:
                super.processEvent(token);
                break;
        }
    }

    /**
     * Recorder callback: the pager is captured with captureView only when the superclass's
     * isRecordingActive is false.
     */
    @Override
    public void onStarted() {
        if (!super.isRecordingActive()) {
            NoteRecorder.getInstance().captureView(pager);
        }
    }

    @Override
    public void onRecordStop() {
    }

    /**
     * The record panel's start button: recording starts as after the countdown.
     */
    @Override
    public void onRecordStart() {
        onStartRecording();
    }

    /**
     * Pausing from the record panel runs the same steps as Done: the floating panel's views are
     * reset, controls return, the panel is refreshed, and setRecording(false) stops the recorder.
     */
    @Override
    public void onRecordPause() {
        FloatingRecordPanel.getInstance(BinderApplicationDelegate.getContext()).initViews();

        if (actionPanel != null) {
            actionPanel.showControls();
        }
        updateForPage(getCurrentPage());
        setRecording(false);
    }

    /**
     * Hides the floating record panel, then ends the session with endRecordingSession, which
     * releases the record panel and backs the action panel out.
     */
    @Override
    public void onIndicatorClick() {
        FloatingRecordPanel.getInstance(BinderApplicationDelegate.getContext()).setVisible(false);
        endRecordingSession();
    }

    @Override
    public void onIndicatorTouch(MotionEvent event) {
    }

    /**
     * Reads the clip's duration and frame size, then opens SharePageView in a stack activity with
     * them. An empty path skips straight to dismissing the host's loading. A failure while reading
     * the file shows a toast, dismisses the loading and returns.
     */
    @Override
    public void onRecordingSaved(String path, long startTime) {
        ProgressHud.dismissLocked();

        // This first lookup only logs a missing activity; context is fetched again after the file
        // work.
        Context context = getActivity();
        if (context == null) {
            log.error("PageDetail", "onRecordStopped activity is NULL");
        }

        if (!TextUtils.isEmpty(path)) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            FileInputStream inputStream = null;
            long duration = 0;
            int videoWidth = 0;
            int videoHeight = 0;
            try {
                inputStream = new FileInputStream(path);
                // The retriever reads from the open file descriptor. The finally block closes the
                // stream and releases the retriever on success and on failure alike.
                mmr.setDataSource(inputStream.getFD());

                String dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                // Parsing stops at the first value that is missing or not numeric, and every later
                // field keeps 0. For example, a null width keeps the parsed duration but leaves
                // width and height at 0.
                try {
                    duration = Long.parseLong(dur);
                    videoWidth = Integer.parseInt(width);
                    videoHeight = Integer.parseInt(height);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            } catch (Throwable t) {
                log.error("PageDetail", "onRecordStopped() - ", t);
                UiUtils.showLongToast(BinderApplicationDelegate.getContext(), R.string.Recording_Belrazo_Clip_failed);
                if (hostListener != null) {
                    hostListener.dismissLoading();
                }
                return;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }

                try {
                    mmr.release();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

            Bundle bundle = new Bundle();
            bundle.putLong("startTime", startTime);
            bundle.putLong("duration", duration);
            // The clip name is the Clip string formatted with today's date as MM-dd-yyyy.
            bundle.putString("recordName", BinderApplicationDelegate.getFormattedString(R.string.Clip, new Object[]{DateUtil.format(System.currentTimeMillis(), "MM-dd-yyyy")}));
            bundle.putString("path", path);
            bundle.putInt("video_width", videoWidth);
            bundle.putInt("video_height", videoHeight);

            // Falls back to the application context when the activity has gone, so the share
            // screen still opens.
            context = getActivity();
            if (context == null) {
                context = BinderApplicationDelegate.getContext();
                log.debug("PageDetail", "onRecordStopped activity is destroyed!");
            }
            UiUtils.startStackActivity(context, MXStackActivity.class, SharePageView.class, bundle);
        }

        // Reached both after the share screen opens and when the path is empty.
        if (hostListener != null) {
            hostListener.dismissLoading();
        }
    }

    public void onResumed() {
    }

    public void onPaused() {
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        // scroll state idle
        if (state == 0) {
            // Once the pager has settled, the page now shown is captured into any active
            // recording.
            handleRecordClick(pager);
        }
    }

    /**
     * Shows the page's title on the panel, or an empty title when getPageTitle gives null or
     * empty.
     */
    @Override
    protected void onPageDisplayed(final PageItem pi) {
        String pageTitle = super.getPageTitle(pi);

        if (actionPanel != null) {
            if (!TextUtils.isEmpty(pageTitle)) {
                actionPanel.setPageTitle(pageTitle);
            } else {
                actionPanel.setPageTitle("");
            }
        }
    }

    /**
     * Refreshes the title only when the updated group is the one holding the selected page, as
     * found by findRecordByHandle and isSameGroup. onPageDisplayed then gets the updated group
     * itself.
     */
    @Override
    public void onPageGroupUpdated(PageGroupItem file) {
        log.debug("PageDetail", "boardFileUpdated fileName=" + file.getFileName());

        if (sdkModel == null) {
            log.error("PageDetail", "boardFileUpdated(), mSdkModel is null");
            return;
        }

        PageItem selectedPage = getCurrentPage();

        if (selectedPage != null) {
            PageGroupItem pgi = sdkModel.findRecordByHandle(selectedPage);
            if (pgi != null && pgi.isSameGroup(file)) {
                onPageDisplayed(file);
            }
        }
    }

    @Override
    protected void updateForPage(final PageItem pi) {
        if (pi != null && actionPanel != null) {
            // Annotation is offered only for a page isEditablePage accepts and only to a user who
            // canEditPages. For example, a page isEditablePage rejects gets annotation hidden even
            // for an editor.
            boolean isStatic = BinderUtils.isEditablePage(pi);
            boolean isStaticAndEditable = isStatic && canEditPages();
            boolean isVideo = pi.isMediaPage();
            actionPanel.setAnnotationVisibility(isStaticAndEditable, isVideo);

            // While controls are showing, tools show for any page except a PageGroupItem, and
            // secondary controls follow canEditPages.
            if (!actionPanel.isControlsHidden() && actionPanel instanceof PageDetailActionPanel) {
                if (pi instanceof PageGroupItem) {
                    ((PageDetailActionPanel) actionPanel).showToolsIfNeeded(false);
                } else {
                    ((PageDetailActionPanel) actionPanel).showToolsIfNeeded(true);
                }
                PageDetailActionPanel panel = (PageDetailActionPanel) actionPanel;
                panel.setSecondaryVisible(canEditPages());
            }

            // When the page is not editable and the fragment's visible flag is set, the panel
            // leaves annotation mode.
            if (!isStatic && visible) {
                actionPanel.exitAnnotationMode();
            }
        }
    }

    /**
     * Shows the comment count on the panel; the instanceof test also skips a null panel.
     */
    @Override
    protected void onCommentCountChanged(final int count) {
        if (actionPanel instanceof PageDetailActionPanel) {
            ((PageDetailActionPanel) actionPanel).setCommentsCount(count);
        }
    }

    /**
     * The flag only refreshes the panel's font menu.
     */
    @Override
    protected void setAnnotationEnabled(final boolean enabled) {
        if (actionPanel != null) {
            actionPanel.refreshFontMenu(enabled);
        }
    }

    /**
     * When visibility changes, PageViewManager's current page and page set are realigned with the
     * model, then pages, views and comments are reloaded. Without a model, only the reloads run.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);

        if (sdkModel != null) {
            PageItem selectedPage = PageViewManager.getInstance().getCurrentPage();
            if (selectedPage instanceof PageGroupItem) {
                PageGroupItem pgi = (PageGroupItem) selectedPage;

                // For a group item, the handle found by page uid is used, or the group itself if
                // none is found. If the group has an element, that folder becomes the page set.
                PageItem handle = sdkModel.getHandleByName(pgi.getPageUid());
                if (handle == null) {
                    handle = pgi;
                }

                PageViewManager.getInstance().setCurrentPage(handle);
                if (pgi.hasElement()) {
                    PageViewManager.getInstance().setPageSet(pgi.getElement());
                }
            } else {
                PageGroupItem parentGroupItem = sdkModel.findRecordByHandle(selectedPage);
                // For any other page, the parent group's element, if there is one, becomes the
                // page set.
                if (parentGroupItem != null && parentGroupItem.hasElement()) {
                    PageViewManager.getInstance().setPageSet(parentGroupItem.getElement());
                }
            }
        }

        // The reloads run last, after PageViewManager has been updated, so anything that reads it
        // sees the new current page and page set.
        refreshPages();
        refreshViews();
        updateComments();
    }
}
