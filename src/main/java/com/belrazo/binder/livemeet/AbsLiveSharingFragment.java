/*
 * Shows a live meet's shared board as a pager of pages. The presenter's page switches go to the
 * meet model, and model, roster, audio and board events from MeetEventBus drive the pager, the
 * laser pointer, the speaker toggle and the action panel. onCreate takes the live model from
 * MeetManager, registers for events and builds pagesAdapter. onViewCreated then records the
 * model's page, fills the adapter, selects a page and sets up the presenting video, and onDestroy
 * unregisters. The page on view lives in MeetSession's pending meet rather than in a field here.
 * Uploads, imports and saves go through sdkModel behind a ProgressHud that the matching board
 * events dismiss.
 */
package com.belrazo.binder.livemeet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.belrazo.binder.ErrorCodes;
import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.PageNode;
import com.belrazo.binder.filedialog.FileSelectionManager;
import com.belrazo.binder.member.SelectBinderFragment;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.overlay.EditorState;
import com.belrazo.binder.overlay.PageFragment;
import com.belrazo.binder.pageview.BasePageViewFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.ImageUtil;
import com.belrazo.binder.util.MimeTypes;
import com.belrazo.binder.util.PageUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.LiveSharingActionPanel;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;
import com.belrazo.mxvideo.IAVProvider;

import it.sephiroth.android.library.widget.AdapterView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class AbsLiveSharingFragment extends BasePageViewFragment {
    private static String TAG = AbsLiveSharingFragment.class.getSimpleName();

    private Handler handler = new Handler();

    /**
     * Set before the view exists, and read only in onViewCreated, to decide whether the presenting
     * video is shown at once.
     */
    private boolean pendingPresenting = false;
    private LiveSharingActionPanel actionPanel;
    private ToggleButton speakerToggle;
    /**
     * Found in onViewCreated, so until then updatePresentingVideo and setVideoBottomMargin return
     * without doing anything.
     */
    private MXVideoFrame videoContainer;

    /**
     * The first page created since the last clear; a RESULT_OK for request 104 navigates to it.
     */
    private PageItem pendingPage;
    /**
     * Told of page updates, edit mode and the panel hiding; null until a host sets one.
     */
    protected LiveSharingActionConfig actionConfig;

    public void setPendingPresenting(boolean pendingPresenting) {
        this.pendingPresenting = pendingPresenting;
    }

    /**
     * Chooses one of three cases: own video session active, another party's video started, or
     * neither. With no meet model or no container nothing changes.
     */
    public void updatePresentingVideo(boolean inPresenting) {
        if (null == videoContainer)
            return;

        if (MeetManager.getMeetModel() != null) {
            // With a running session, only visibility and the window mode follow inPresenting; the
            // container is rebound only when presenting.
            if (MeetManager.getMeetModel().isVideoSessionActive()) {
                if (videoContainer != null)
                    videoContainer.setVisibility(inPresenting ? View.VISIBLE : View.GONE);
                if (inPresenting) {
                    if (videoContainer != null)
                        MeetManager.getMeetModel().updateVideoContainer(videoContainer);
                    MeetManager.getMeetModel().setVideoWindowMode(IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModePresenting);
                } else {
                    MeetManager.getMeetModel().setVideoWindowMode(IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModeNormal);
                }
            } else if (MeetManager.getMeetModel().isOtherVideoStarted()) {
                if (videoContainer != null) {
                    MeetManager.getMeetModel().startVideoSession(videoContainer, false);
                    videoContainer.setVisibility(inPresenting ? View.VISIBLE : View.GONE);
                    MeetManager.getMeetModel().setVideoWindowMode(IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModePresenting);
                }
            } else {
                // No video anywhere, so the frame stays hidden whatever inPresenting is.
                videoContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "PageViewFragment onCreateView");
        contentView = inflater.inflate(R.layout.fragment_liveshare_view, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LiveMeetPresenter model = MeetManager.getMeetModel();
        // Records the model's page as the current meet, so getDefaultPage has the page the model
        // is on.
        if (model != null) {
            MeetSession.getInstance().setCurrentMeet(model.getCurrentPage());
        }

        super.onViewCreated(view, savedInstanceState);

        refreshPages();

        selectInitialPage();

        // The empty view is always hidden in live sharing.
        emptyView.setVisibility(View.GONE);
        videoContainer = (MXVideoFrame) view.findViewById(R.id.video_container_presenting);
        videoContainer.clearClick();
        if (pendingPresenting) {
            updatePresentingVideo(true);
        }

        // Applies the presenter or attendee role to the panel and the pager once the views exist.
        updateControls();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // On RESULT_OK, pendingPage is mapped to its entry in the current list by
            // getTargetPage, shown, and reported to actionConfig. Any result clears pendingPage
            // afterwards, so the next created page becomes the new pending one.
            case 104: {
                if (resultCode == Activity.RESULT_OK) {
                    if (pendingPage != null) {
                        PageItem cPage = getTargetPage(pendingPage);
                        if (cPage != null) {
                            navigateToPage(cPage);

                            if (actionConfig != null) {
                                actionConfig.onPageUpdated(cPage);
                            }
                        }
                    }
                }
                pendingPage = null;
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    public void clearPendingPageGroup() {
        pendingPage = null;
        super.clearPendingPageGroup();
    }

    @Override
    protected void initViews(View view) {
        // Inflate the panel stub.
        final ViewStub stub = (ViewStub) view.findViewById(R.id.MX_ActionPanel_Stub);
        // The panel layout is chosen at runtime, so setLayoutResource has to come before inflate.
        stub.setLayoutResource(R.layout.live_sharing_action_panel);
        View btnPanelView = stub.inflate();
        actionPanel = (LiveSharingActionPanel) btnPanelView.findViewById(R.id.MX_PageDetail_ActionPanel);
        actionPanel.setOnPageDetailControlPanelListener(this);
        actionPanel.setCallback(this);
        // Pen, highlight and arrow start with fixed sizes and entries of EditorState.COLORS picked
        // by index.
        actionPanel.setDefaultPenSize(4);
        actionPanel.setDefaultPenColor(EditorState.COLORS[3]);
        actionPanel.setDefaultHighlightSize(9);
        actionPanel.setDefaultHighlightColor(EditorState.COLORS[0]);
        actionPanel.setDefaultArrowSize(9);
        actionPanel.setDefaultArrowColor(EditorState.COLORS[6]);

        speakerToggle = (ToggleButton) view.findViewById(R.id.toggle_speaker);
        speakerToggle.setChecked(AndroidUtils.isSpeakerphoneOn());
        // INVISIBLE rather than GONE keeps the toggle's space in the layout. The toggle shows only
        // when audio is joined on a device with telephony.
        if (MeetManager.getMeetModel().isAudioJoined() && AndroidUtils.hasTelephony()) {
            speakerToggle.setVisibility(View.VISIBLE);
        } else {
            speakerToggle.setVisibility(View.INVISIBLE);
        }
        // The listener gets this fragment, so toggling goes through it.
        speakerToggle.setOnCheckedChangeListener(new SpeakerCheckedListener(this));
    }

    @Override
    public void onPlaybackClicked(View view) {
        if (sdkModel == null) {
            Log.e(TAG, "onPageSnapClick(), mSdkModel is null");
            return;
        }

        PageItem pageItem = getCurrentPage();
        if (pageItem == null) {
            Log.e(TAG, "onPageSnapClick(), cannot get current page");
            return;
        }

        boolean isScreen = pageItem.getPageType() == BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE;
        // The picker shows folders only, allows creating a binder, hides the current one, and is
        // told whether a screen or a page is saved.
        Bundle args = new Bundle();
        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_create_binder", true);
        args.putBoolean("show_current_binder", false);
        args.putString("action_type", isScreen ? "action_snap_screen" : "action_snap_page");

        // Screen case: the bitmap and its thumbnail are written to the user temp dir, and both
        // paths go to FileSelectionManager. When there is no usable bitmap the picker still opens,
        // with no query set.
        if (isScreen) {
            Bitmap desktopShareBitmap = MeetManager.getMeetModel().getMonitorBitmap();

            // the snapshot is only stored when the desktop image is available
            if (desktopShareBitmap != null && !desktopShareBitmap.isRecycled()) {
                String query = ImageUtil.saveBitmapToDir(desktopShareBitmap, BinderApplicationDelegate.getUserTmpDir(), 100);
                String queryType = ImageUtil.saveThumbnailFromPath(BinderApplicationDelegate.getUserTmpDir(), query);
                FileSelectionManager.getInstance().setQuery(query);
                FileSelectionManager.getInstance().setQueryType(queryType);
            }
        } else {
            // Page case: the one-page list and sdkModel go to FileSelectionManager as the
            // repository.
            List<PageItem> selectedPages = new ArrayList<>();
            selectedPages.add(pageItem);
            FileSelectionManager.getInstance().setSelectedPages(selectedPages);
            FileSelectionManager.getInstance().setRepository(sdkModel);
        }

        UiUtils.startStackActivity(getActivity(), MXStackActivity.class, SelectBinderFragment.class.getName(), args);
    }

    @Override
    protected List<PageItem> loadPageList() {
        List<PageItem> pages = new ArrayList<>();
        if (sdkModel != null) {
            List<PageItem> allPages = super.loadPageList();
            if (allPages != null) {
                for (PageItem p : allPages) {
                    if (null != p && !p.isHidden() && !(p instanceof PageGroupItem)) {
                        pages.add(p);
                    }
                }
            }
        }

        return pages;
    }

    @Override
    protected PageItem getCurrentPage() {
        // Here the current page is MeetSession's pending meet, which setCurrentPage sets.
        // getSelectedPage returns its current meet instead, the page the meet model is on.
        return MeetSession.getInstance().getPendingMeet();
    }

    @Override
    public void setCurrentPage(PageItem pageItem) {
        MeetSession.getInstance().setPendingMeet(pageItem);
    }

    @Override
    protected PageItem getDefaultPage() {
        return MeetSession.getInstance().getCurrentMeet();
    }

    @Override
    protected PageNode getPage() {
        return null;
    }

    @Override
    protected void refreshPages() {
        // Needs pagesAdapter from onCreate. Replaces visiblePages with the filtered list.
        pages = loadPageList();
        pagesAdapter.setPages(pages);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LiveMeetPresenter presenter = MeetManager.getMeetModel();
        // Without a meet model the host is finished. sdkModel, the event registration and
        // pagesAdapter then stay unset.
        if (presenter == null) {
            Log.e(TAG, "onCreate should not come here, becauseOf null meetModel");
            getActivity().finish();
            return;
        }

        // The live model becomes sdkModel, used for loading, uploading and saving pages.
        sdkModel = presenter.getLiveModel();
        //noinspection ConstantConditions
        MeetEventBus.registerEvents(this);

        // The adapter uses the child fragment manager and the live model; refreshPages needs it to
        // exist.
        pagesAdapter = new MeetPageAdapter(getChildFragmentManager(), sdkModel);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        //remove all the videos inside
        if (videoContainer != null) {
            if (videoContainer.getChildCount() != 0 && MeetManager.getMeetModel() != null) {
                MeetManager.getMeetModel().updateVideoContainer((FrameLayout) null);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        sdkModel = null;
        //noinspection ConstantConditions
        MeetEventBus.unregisterEvents(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        super.onItemClick(adapterView, view, pos, id);
    }

    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "onPageSelected(), position = " + position);
        super.onPageSelected(position);
        PageItem pi = super.getPageAt(position);
        if (pi != null) {
            if (pager != null) {
                if (!pager.isChangedByCode()) {
                    syncPageToModel(pi);
                }

                pager.resetChangedByCode();
            }

            updateControls();
        }
    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    @Override
    protected void updateForPage(PageItem pageItem) {
        if (pageItem != null && actionPanel != null) {
            if (!BinderUtils.isAnnotatablePage(pageItem))
                actionPanel.hidePanel();
        }
    }

    /**
     * Places the page at the pointer coordinates, cast from long to int, only when the page
     * fragment is ready. The page argument is not used.
     */
    private void onLaserPointerMoved(PageItem pgrItem, long x, long y) {
        Log.d(TAG, "onLaserPointerMoved ");
        PageFragment pgrFr = super.getPageFragment();
        if (null != pgrFr && pgrFr.isPageReady()) {
            pgrFr.setPageOffset((int) x, (int) y);
        }
    }

    /**
     * Reactivates the page once the pointer is gone, again only on a ready page fragment.
     */
    private void onLaserPointerClear() {
        Log.d(TAG, "onLaserPointerClear ");
        PageFragment pgrFr = super.getPageFragment();
        if (null != pgrFr && pgrFr.isPageReady()) {
            pgrFr.activatePage();
        }
    }

    private void updateControlsAfterRoster() {
        updateControls();
    }

    @Override
    public void processEvent(Token token) {
        switch (token.getType()) {
            case 121: {
                // The saving message shows only for this fragment's model and only while the
                // fragment is not being removed.
                if (!super.isRemoving() && token.getAttached() == sdkModel) {
                    ProgressHud.showMessage(getActivity(), BinderApplicationDelegate.getString(R.string.Saving));
                }
                break;
            }
            case 164: {
                // only imports that belong to the shared board are added
                Bundle bundle = token.getBundle();
                if (null != bundle) {
                    String boardUid = bundle.getString("sourceBoardId");

                    BoardState board = getSourceBoard();
                    if (null != board && TextUtils.equals(board.getBoardUid(), boardUid)) {
                        ProgressHud.showMessage(getActivity(), BinderApplicationDelegate.getString(R.string.Import));
                        BinderSession session = MeetManager.getMeetModel().getLiveModel();
                        if (token.tag instanceof BoardState && session.addMixed((List<PageItem>) token.getAttached(), (List<PageGroupItem>) token.data, (BoardState) token.tag, null, false) == 10001) {
                            // the result is not handled
                        }
                        // the imported files are presented as they arrive, as an upload is
                        for (PageGroupItem file : (List<PageGroupItem>) token.data) {
                            super.addPendingPageName(file.getPageGroupName());
                        }
                    }
                }
                break;
            }
            case 166: {
                // Uploads only when the request came from live sharing; the spare is the list of
                // local paths.
                if ("LIVE_SHARE".equals(token.getBundle().getString("REQUEST_FROM"))) {
                    uploadResources((List<String>) token.getSpare());
                }
                break;
            }
            // Consumed here so the base class does not handle it.
            case 186: {
                break;
            }
            case 191: {
                // The spare carries the board to flag the current page with.
                savePageInput((BoardState) token.getSpare());
                break;
            }
            case 192: {
                // The text from the bundle names the current page's handles.
                if (null != token.getBundle()) {
                    saveTextInput(token.getBundle().getString("textInput"));
                }
                break;
            }
            default: {
                super.processEvent(token);
                break;
            }
        }
    }

    /**
     * Does nothing for empty text or when there is no current page. Desktop-share pages show the
     * Saving message but skip addHandlesNamed.
     */
    private void saveTextInput(String text) {
        if (TextUtils.isEmpty(text))
            return;

        PageItem pageItem = getCurrentPage();
        if (pageItem == null) {
            return;
        }

        ProgressHud.showMessage(getActivity(), BinderApplicationDelegate.getString(R.string.Saving));
        if (pageItem.getPageType() != BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE) {
            if (sdkModel != null) {
                List<PageItem> pageItems = new ArrayList<>();
                pageItems.add(pageItem);
                sdkModel.addHandlesNamed(pageItems, text, false);
            }
        }
    }

    /**
     * Same steps as saveTextInput, but flags the current page with the given board through
     * addHandlesFlagged.
     */
    private void savePageInput(BoardState boardState) {
        if (boardState == null)
            return;

        PageItem pageItem = getCurrentPage();
        if (pageItem == null) {
            return;
        }

        ProgressHud.showMessage(getActivity(), BinderApplicationDelegate.getString(R.string.Saving));
        if (pageItem.getPageType() != BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE) {
            if (sdkModel != null) {
                List<PageItem> pageItems = new ArrayList<>();
                pageItems.add(pageItem);
                sdkModel.addHandlesFlagged(pageItems, boardState, false);
            }
        }
    }

    /**
     * Follows the model to its new page. A page not in this list (index below 0) is ignored, and
     * the pager moves with animation.
     */
    private void onModelPageSwitched(final PageItem pageItem) {
        Log.d(TAG, "onModelPageSwitched() begin");
        if (pageItem != null) {
            int ps = super.indexOfSamePage(pageItem);
            Log.d(TAG, "onModelPageSwitched(), position = " + ps);
            if (ps >= 0) {
                // onPageSelected then finds the pager's isChangedByCode set and does not push the
                // page back to the model.
                pager.setCurrentItem(ps, true);
            }

            Log.d(TAG, "onModelPageSwitched() end");
        }
    }

    private BoardState getSourceBoard() {
        // The live model's board; an import from event 164 is taken only when its sourceBoardId
        // matches this board's uid.
        return MeetManager.getMeetModel().getLiveModel().getBoardState();
    }

    public void onProcessMeetShareEvent(MeetEventBus.TripleEvent event) {
        // event.first is the page; for pointer moves, second and third are boxed Long coordinates.
        switch (event.getEventType()) {
            // page switched
            case 514: {
                onModelPageSwitched((PageItem) event.first);
                break;
            }
            // laser pointer moved
            case 515: {
                onLaserPointerMoved((PageItem) event.first, ((Long) event.second).longValue(), ((Long) event.third).longValue());
                break;
            }
            // laser pointer cleared
            case 516: {
                onLaserPointerClear();
                break;
            }
            default:
                break;
        }
    }

    public void onProcessRosterEvent(MeetEventBus.PageShareEvent event) {
        // Both roster events end in updateControls, refreshing role-based controls after a roster
        // change.
        switch (event.getEventType()) {
            case 1026: {
                updateControls();
            }
            break;
            case 1028: {
                updateControlsAfterRoster();
            }
            break;
            default:
                break;
        }
    }

    private void setSpeakerVisibility(int visibility) {
        // On devices without telephony the toggle keeps what initViews set: INVISIBLE.
        if (null != speakerToggle && AndroidUtils.hasTelephony()) {
            speakerToggle.setVisibility(visibility);
        }
    }

    public void onAudioEvent(MeetEventBus.AudioEvent event) {
        // 1793 resyncs the checked state with the speakerphone, and 1794 and 1795 show or hide the
        // toggle.
        switch (event.getEventType()) {
            // audio output changed
            case 1793: {
                if (null != speakerToggle) {
                    speakerToggle.setChecked(AndroidUtils.isSpeakerphoneOn());
                }
            }
            break;
            case 1794: {
                setSpeakerVisibility(View.VISIBLE);
            }
            break;
            case 1795: {
                setSpeakerVisibility(View.INVISIBLE);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Turns the meet role into panel modes, annotation and pager switching. Presenter and attendee
     * are checked separately, so a member who is neither gets attendee mode on the panel but
     * annotation enabled, and cannot switch pages.
     */
    private void updateControls() {
        LiveMeetPresenter mm = MeetManager.getMeetModel();
        if (mm != null) {
            // action panel
            if (actionPanel != null) {
                if (mm.isPresenter()) {
                    actionPanel.setAttendeeMode(false);
                    actionPanel.setPresenterMode(true);
                } else {
                    actionPanel.setAttendeeMode(true);
                    actionPanel.setPresenterMode(false);
                }

                PageItem pi = getCurrentPage();
                // The page may be null here; PageUtils receives it as is.
                actionPanel.setPageState(PageUtils.isViewablePage(pi), PageUtils.isUnsupportedPage(pi));
            }

            if (actionPanel != null) {
                if (mm.isAttendee()) {
                    actionPanel.setAnnotationEnabled(false);
                } else {
                    actionPanel.setAnnotationEnabled(true);
                }
             }

            if (mm.isPresenter()) {
                pager.setPageSwitchEnabled(true);
            } else {
                pager.setPageSwitchEnabled(false);
            }
        }
    }

    /*
    * the method to process internal event triggered from board view
    * */
    protected void onBoardViewEvent(MeetEventBus.PairEvent evt4board) {
        // Each event is passed on with its payload cast to the type that handler takes.
        Log.d(TAG, "onBoardViewEvent id =" + evt4board.getEventType());
        switch (evt4board.getEventType()) {
            case 769: {
                onPageItemCreated((PageItem) evt4board.first);
                break;
            }
            case 770: {
                super.onPageItemUpdated((PageItem) evt4board.first);
                break;
            }
            case 771: {
                super.onPageItemDeleted((PageItem) evt4board.first);
                break;
            }
            case 772: {
                onPagesReordered();
                break;
            }
            case 773: {
                onMoveSucceeded();
                break;
            }
            case 774: {
                // Failure events carry an Integer code in first and a message in second.
                onMoveFailed(((Integer) evt4board.first).intValue(), (String) evt4board.second);
                break;
            }
            case 775: {
                onResourceCopied();
                break;
            }
            case 776: {
                onResourceCopyError((Integer) evt4board.first, (String) evt4board.second);
                break;
            }
            case 777: {
                super.onPagesReordered();
                break;
            }
            case 781: {
                onConvertUploadFailed(evt4board.first);
                break;
            }
            case 782: {
                onConversionDone(evt4board.first);
                break;
            }
            case 783: {
                onConvertFailed(evt4board.first);
                break;
            }
            case 785: {
                onDataCreated(evt4board.first);
                break;
            }
            case 786: {
                // Progress carries Long completed and total counts; the opaque object is null.
                onTransferProgress(((Long) evt4board.first).longValue(), ((Long) evt4board.second).longValue(), null);
                break;
            }
            case 787: {
                super.onPageItemGrouped((PageItem) evt4board.first, (PageGroupItem) evt4board.second);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void createWhiteboard() {
        // Only logs before the base class creates the blank page.
        MeetManager.logMeet(TAG + "::addBlankPage()");
        super.createWhiteboard();
    }

    /**
     * Only the presenter moves the model's page, so an attendee's selection stays local.
     */
    private void syncPageToModel(PageItem pageItem) {
        Log.d(TAG, "onPageSelected() begin");
        if (MeetManager.getMeetModel().isPresenter()) {
            MeetManager.getMeetModel().switchToPage(pageItem);
        }

        Log.d(TAG, "onPageSelected() end");
    }

    /**
     * Leaves annotation mode when the action panel is in it.
     */
    private void stopEditing() {
        if (actionPanel != null && actionPanel.isAnnotating()) {
            actionPanel.exitAnnotationMode();
        }
    }

    /**
     * A finished move only removes the progress message.
     */
    private void onMoveSucceeded() {
        MeetManager.logMeet(TAG + "::onMoveSucceeded()");
        ProgressHud.dismissLocked();
    }

    /**
     * A failed move drops the progress message and shows the privilege error for its code.
     */
    private void onMoveFailed(int error, String msg) {
        MeetManager.logMeet(TAG + "::onMoveFailed(), code = " + error + ", message = " + msg);
        ProgressHud.dismissLocked();
        showPrivilegeError(error);
    }

    /**
     * Leaves annotation mode first, then sends a board request for each path whose extension
     * passes isViewableFile. Returns true whenever the list is non-empty and sdkModel is set, even
     * if every file was rejected.
     */
    private boolean uploadResources(List<String> uploadSrcPaths) {
        boolean started = false;
        stopEditing();

        if (null != uploadSrcPaths && !uploadSrcPaths.isEmpty() && null != sdkModel) {
            ProgressHud.showMessage(getActivity(), BinderApplicationDelegate.getString(R.string.Import_));
            BoardState sb = sdkModel.getBoardState();
            int count = 0;
            for (int i = 0; i < uploadSrcPaths.size(); ++i) {
                String fileExt = MimeTypes.getExtension(uploadSrcPaths.get(i));
                if (!MimeTypes.isViewableFile(fileExt)) {
                    Log.e(TAG, "uploadResource The format isn't support in meet");
                    continue;
                }
                count++;
                // Each accepted file gets a fresh tag. Its file, named as the uploaded file, is
                // tracked as pending unless isFailure is true for the return code.
                String uploadTag = UUID.randomUUID().toString();
                int ret = sdkModel.sendBoardRequest(uploadSrcPaths.get(i), sb, null, uploadTag);
                if (!ErrorCodes.isFailure(ret)) {
                    super.addPendingPageName(new File(uploadSrcPaths.get(i)).getName());
                }
            }
            // Example: [x.pdf, y.abc] where only x.pdf passes gives count 1 and one request. When
            // none pass, the message is dismissed and a format toast shown.
            if (count == 0) {
                ProgressHud.dismissLocked();
                UiUtils.showToast(getActivity(), getString(R.string.This_file_format_is_not_currently_supported));
            }
            started = true;
        }
        return started;
    }

    // selects the first page when the page was created into an empty adapter
    @Override
    public void onPageItemCreated(PageItem pageItem) {
        MeetManager.logMeet(TAG + "::boardPageCreated()");
        // pendingPage keeps the first created page until onActivityResult or
        // clearPendingPageGroup clears it.
        if (pendingPage == null)
            pendingPage = pageItem;

        boolean pendingSwitch = false;
        // Checked before super adds the page, so it is true only for the first page into an empty
        // adapter.
        if (pagesAdapter != null && pagesAdapter.getCount() == 0) {
            pendingSwitch = true;
        }

        super.onPageItemCreated(pageItem);
        if (isViewReady() && pendingSwitch) {
            // Selecting position 0 also runs updateControls and, for the presenter, pushes the
            // page to the model: the pager's flag, left set by the empty pager's selection, is reset.
            pager.resetChangedByCode();
            onPageSelected(0);
        }
    }

    @Override
    public void onResourceCopied() {
        MeetManager.logMeet(TAG + "::onBoardPageCopyRequestSuccess()");
        ProgressHud.dismissLocked();
        UiUtils.showToast(BinderApplicationDelegate.getContext(), R.string.Saved_successfully);
    }

    @Override
    public void onResourceCopyError(int error, String msg) {
        MeetManager.logMeet(TAG + "::onBoardPageCopyRequestFailed(), code = " + error + ", message = " + msg);
        ProgressHud.dismissLocked();
        UiUtils.showToast(BinderApplicationDelegate.getContext(), R.string.Failed_to_save);
    }

    @Override
    public void onDataCreated(Object obj) {
        MeetManager.logMeet(TAG + "::onConvertUploadComplete(), tag = " + obj);
        ProgressHud.showMessage(getActivity(), getString(R.string.Loading));
    }

    public void onConvertUploadFailed(Object obj) {
        // A failed upload before conversion only dismisses the progress message.
        MeetManager.logMeet(TAG + "::onConvertUploadFailed(), tag = " + obj);
        ProgressHud.dismissLocked();
    }

    @Override
    public void onTransferProgress(long page, long total, Object opaque) {
        Log.d(TAG, "onConvertProgress completedPages=" + page);
    }

    @Override
    public void onConversionDone(Object obj) {
        MeetManager.logMeet(TAG + "::onConvertSuccess(), tag = " + obj);
        super.onConversionDone(obj);
    }

    @Override
    public void onConvertFailed(Object obj) {
        MeetManager.logMeet(TAG + "::onConvertFailed(), tag = " + obj);
        super.onConvertFailed(obj);
    }

    /**
     * Clearing all pages needs no action here.
     */
    public void onPagesCleared() {

    }

    @Override
    public void onEditStart() {
        super.onEditStart();
        if (actionConfig != null)
            actionConfig.setEditMode(true);
    }

    @Override
    public void onEditEnd() {
        if (actionConfig != null && !isAnnotating())
            actionConfig.setEditMode(false);

        super.onEditEnd();
    }

    /**
     * Resets the panel, and tells actionConfig when the reset leaves the panel hidden.
     */
    public void onBoardResumed() {

        if (actionPanel != null) {
            actionPanel.reset();
            if (actionConfig != null && !actionPanel.isPanelShown()) {
                actionConfig.onPanelHidden();
            }
        }
    }

    @Override
    public boolean canExit(boolean immediately) {
        boolean hideCompleted = false;
        if (actionPanel != null && (immediately || actionPanel.isAutoHide())) {
            actionPanel.hideNow();
            hideCompleted = true;
        }

        return hideCompleted;
    }

    @Override
    protected void setAnnotationEnabled(boolean visible) {

    }

    /**
     * setMargins takes pixels, and the value is passed as given; the other margins are kept.
     */
    public void setVideoBottomMargin(int bottomMarginDp) {
        if (null != videoContainer) {
            FrameLayout.LayoutParams vcp = (FrameLayout.LayoutParams) videoContainer.getLayoutParams();
            vcp.setMargins(vcp.leftMargin, vcp.topMargin, vcp.rightMargin, bottomMarginDp);
            videoContainer.setLayoutParams(vcp);
        }
    }

    /**
     * Offers the ways to share the page on view, as the page menu's Share does.
     */
    public void openSharingOptions() {
        MeetManager.logMeet(TAG + "::openSharingOptions()");
        shareCurrentPage();
    }

    /**
     * Stops the screen share of the meet, when one runs; a page share goes on.
     */
    public void stopScreenShare() {
        LiveMeetPresenter model = MeetManager.getMeetModel();
        if (model != null && model.isScreenCaptureRunning()) {
            MeetManager.logMeet(TAG + "::stopScreenShare()");
            model.stopShare();
        }
    }

    /**
     * Hides only a panel that is showing.
     */
    public void hidePanelIfShown() {
        if (null != actionPanel && actionPanel.isPanelShown()) {
            actionPanel.hidePanel();
        }
    }
}
