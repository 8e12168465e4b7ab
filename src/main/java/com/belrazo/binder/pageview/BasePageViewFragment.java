/*
 * Shows a session's pages in a swiping pager and hosts the actions on them: annotation tools,
 * comments, sharing, copying, renaming, deleting, to-dos, recording, and importing media, web
 * notes and files. The page list comes from loadPageList over the session's handles under
 * getPage(). Page-item callbacks reload that list into the pager and thumbnail adapters, and
 * onPageSelected passes each selection on to neighbour handling, listeners and subclass hooks.
 * Creating content stores the new group's name as a pending key, so that when the session reports
 * the item created, onPageItemCreated navigates to it and clears the key. Bus tokens reach
 * processEvent between onCreate and onDestroy, and activity results come back by request code.
 */
package com.belrazo.binder.pageview;

import com.baoyz.actionsheet.ActionSheet;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BinderViewManager;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.ErrorHelper;
import com.belrazo.binder.activity.MXFileBrowserActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.c.Annotation;
import com.belrazo.binder.annotation.AnnotationType;
import com.belrazo.binder.c.UndoRedoStateHub;
import com.belrazo.binder.apps.cloud.CloudFileListFragment;
import com.belrazo.binder.apps.cloud.CloudProviderManager;
import com.belrazo.binder.apps.dropbox.DropboxFragment;
import com.belrazo.binder.apps.dropbox.DropboxManager;
import com.belrazo.binder.board.AccountManager;
import com.belrazo.binder.board.BaseTodoManager;
import com.belrazo.binder.board.BasePage;
import com.belrazo.binder.board.AccountListener;
import com.belrazo.binder.board.BinderManager;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardPage;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.CommentResource;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.PageNode;
import com.belrazo.binder.board.TodoListener;
import com.belrazo.binder.board.WebContentManager;
import com.belrazo.binder.callback.StatusCallback;
import com.belrazo.binder.ae.DesktopListFragment;
import com.belrazo.binder.ae.DesktopManager;
import com.belrazo.binder.filedialog.FileSelectionManager;
import com.belrazo.binder.filedialog.SessionState;
import com.belrazo.binder.fragment.LocalFileBrowserFragment;
import com.belrazo.binder.fragment.PendingTaskFragment;
import com.belrazo.binder.media.MediaPickTask;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.member.SelectBinderFragment;
import com.belrazo.binder.message.PayloadMessage;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.overlay.EditorState;
import com.belrazo.binder.overlay.PageFragment;
import com.belrazo.binder.service.AudioPlayerManager;
import com.belrazo.binder.share2.PageShareHelper;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.CameraUtils;
import com.belrazo.binder.util.MediaUtil;
import com.belrazo.binder.util.PageSourceHelper;
import com.belrazo.binder.util.PageUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.webclip.WebClipFragment;
import com.belrazo.binder.webnote.WEditorFragment;
import com.belrazo.binder.widget.PageDetailActionListener;
import com.belrazo.binder.widget.PageDetailCallback;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.londatiga.android.ActionItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance receives the pager, click, comment, account, page-event, media-message, page-detail
 * and item-click callbacks itself. Many of the session callbacks below are left empty. Subclasses
 * supply the current and default page, the parent node, per-page updates and annotation
 * enablement, and may set pagesAdapter and thumbsAdapter in initViews.
 */
public abstract class BasePageViewFragment extends PendingTaskFragment implements
        ViewPager.OnPageChangeListener,
        View.OnClickListener,
        CommentFragment.CommentListener,
        AccountListener,
        PageFragment.PageEventListener,
        PageSourceHelper.MessageCallback,
        PageDetailActionListener,
        PageDetailCallback,
        it.sephiroth.android.library.widget.AdapterView.OnItemClickListener {
    private static final String TAG = BasePageViewFragment.class.getSimpleName();
    private static Logger LOG = LoggerFactory.getLogger(BasePageViewFragment.class);
    /**
     * Container of the comments panel. isCommentsViewOpen reads its visibility, and
     * onSaveInstanceState stores that result so onViewCreated can reopen the panel.
     */
    protected View commentsHolder;
    protected ProgressBar loadingProgress;
    protected PageItem currentPage;
    /**
     * The session behind every page operation. It is null before setSdkModel or setBoardManager
     * and again after onDestroy calls releaseSdkModel, so nearly every action checks it before
     * use.
     */
    protected BinderSession sdkModel;
    protected PagesViewPager pager;
    /**
     * getPageFragment casts this adapter's primary fragment without checking the adapter, so
     * callers of getPageFragment depend on it being set before the first page event.
     */
    protected PagesViewPagerAdapter pagesAdapter;
    protected PageSelectionListener pageSelectionListener;
    protected PageThumbsAdapter thumbsAdapter;
    protected CommentFragment commentFragment;
    /**
     * Replaced wholesale by loadPageList on creation, deletion, grouping and reordering. It stays
     * null until the first reload, and hasPages makes null and empty behave alike for the index
     * helpers.
     */
    protected List<PageItem> pages;
    protected int lastPageIndex = -1;
    protected RecordCallback recordCallback;
    protected PageSwitchListener pageSwitchListener;
    protected PageHostListener hostListener;
    /**
     * Looked up by R.id.empty in onViewCreated; null when the layout has no such view.
     */
    protected View emptyView;
    /**
     * Set when openWebPageEditor finds no source file yet. Token 216 then opens the editor once
     * for the primary page and clears the flag.
     */
    private boolean pendingWebEdit = false;
    /**
     * Set only from a clip made for token 206. Upload progress and completion for a page that
     * isSamePage matches against it show the loading HUD, then dismiss it and share the page.
     */
    private PageGroupItem pendingPageGroup;
    /**
     * Group names that subclasses register through addPendingPageName, with no duplicates. When a
     * created group's name is in the list, that name becomes the pending key, the whole list is
     * cleared and the HUD is dismissed.
     */
    private List<String> pendingPageNames = new ArrayList<>();
    /**
     * Group name or page note of an item this fragment expects the session to report as created.
     * isPendingPage compares against it, and navigateToPage sets it back to null whether or not
     * the page was found.
     */
    private String pendingPageKey;
    /**
     * File handed to the copy selector by copyFileToBinder. onEntryOutOfDate replays it as a
     * created item and then drops it, and onDeleteFailed drops it without navigating.
     */
    private PageGroupItem pendingCopyItem;
    /**
     * Survives recreation through the instance state, under the same key that onSaveInstanceState
     * writes.
     */
    private boolean uploadingFromDesktops;
    /**
     * Changed only through setAnnotating. endRecordingSession and isBackBlocked read it to decide
     * about the orientation lock and the back key.
     */
    protected boolean annotating;
    /**
     * The floating record panel while this viewer shows it, else null; released by
     * endRecordingSession.
     */
    protected FloatingRecordPanel recordPanel;
    /**
     * Whether the viewer is shown; onVisibilityChanged keeps it. A viewer starts out shown.
     */
    protected boolean visible = true;
    /**
     * Static, so every viewer instance shares it. setPageBackground stores each non-zero resource
     * here.
     */
    protected static int pageBackgroundColor = R.color.darker_gray_36;
    /**
     * Package-visible, so classes beside this one can hold the toast here. onPageChangedNeighbors
     * cancels it when it is non-null.
     */
    Toast toast;
    /**
     * The no-argument Handler binds to the looper of the thread that first initialises this class.
     * The delayed neighbour toasts are posted through it.
     */
    private static Handler mainHandler = new Handler();

    public void setPageSelectionListener(PageSelectionListener listener) {
        this.pageSelectionListener = listener;
    }

    public void setRecordCallback(RecordCallback callback) {
        this.recordCallback = callback;
    }

    /**
     * Unlike setBoardManager, this passes the fragment to the session's resolveHandle and
     * dereferences the session, so a null session throws here.
     */
    public void setSdkModel(BinderSession session) {
        this.sdkModel = session;
        sdkModel.resolveHandle(this);
        LOG.debug(TAG + ": setSdkModel mSdkModel.id=" + sdkModel.getLabel());
    }

    public boolean isAnnotating() {
        return annotating;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.debug(TAG + ": PageViewFragment onCreate");
        // Only the desktop-upload flag is restored here. Reopening the comments panel waits for
        // onViewCreated, because the panel's view does not exist yet.
        if (savedInstanceState != null) {
            uploadingFromDesktops = savedInstanceState.getBoolean("uploading_from_desktops", false);
        }
        // Registering on the shared bus is what lets processEvent receive tokens. onDestroy undoes
        // it before releasing the session.
        BusHolder.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        LOG.debug(TAG + ": onDestroy start");
        // Unregistering comes first, so no token reaches processEvent while the pending state and
        // the session are being cleared below.
        BusHolder.getInstance().unregister(this);
        super.onDestroy();
        pendingCopyItem = null;
        clearPendingPageGroup();
        // The view may never have been created, for example when the fragment is destroyed before
        // onCreateView, so the pager can still be null.
        if (null != pager) {
            pager.removeAllViews();
        }
        releaseSdkModel();
        // The editor state is a shared singleton, so it is reset here to keep this viewer's tool
        // and annotating flag from carrying over.
        EditorState.getInstance().reset();
    }

    /**
     * Protected so that a subclass can release more of its session state, as long as it still
     * clears the field.
     */
    protected void releaseSdkModel() {
        sdkModel = null;
    }

    @Override
    public void onEntryOpened() {
    }

    public void setCurrentPage(PageItem page) {
        this.currentPage = page;
    }

    /**
     * The target falls back from getCurrentPage to getDefaultPage to the first listed page.
     * indexOfSamePage then finds it by identity or isSamePage, and a miss gives index 0. Example:
     * pages [A, B, C] with no current and no default page selects A at 0. onPageSelected is called
     * directly, so the listeners and subclass updates run even when the pager's index does not
     * change, such as 0 to 0 on first show.
     */
    protected void selectInitialPage() {
        int initialIndex;
        PageItem targetPage = getCurrentPage();
        if (targetPage == null) {
            targetPage = getDefaultPage();
        }
        if (targetPage == null && hasPages()) {
            targetPage = getPageAt(0);
        }
        // With no pages, hasPages makes this -1, so index 0 is used and onPageSelected receives a
        // null page from getPageAt.
        initialIndex = indexOfSamePage(targetPage);
        if (initialIndex == -1) {
            initialIndex = 0;
        }
        if (pager != null) {
            pager.setCurrentItem(initialIndex, true);
        }
        onPageSelected(initialIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.debug(TAG + ": PageViewFragment onCreateView");
        // Only inflates the layout; the view lookups wait for onViewCreated, where the hierarchy
        // is attached to this fragment.
        contentView = inflater.inflate(R.layout.fragment_page_view, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LOG.debug(TAG + ": onViewCreated ");
        super.onViewCreated(view, savedInstanceState);
        // initViews runs before the pager is found and given pagesAdapter, so a subclass can
        // create the adapter there.
        initViews(view);
        loadingProgress = (ProgressBar) view.findViewById(R.id.pb_binder_loading);
        commentsHolder = view.findViewById(R.id.layout_comments_holder);
        pager = (PagesViewPager) view.findViewById(R.id.pager);
        pager.setOffscreenPageLimit(0);
        pager.setOnPageChangeListener(this);
        pager.setAdapter(pagesAdapter);
        emptyView = view.findViewById(R.id.empty);

        // Starts every viewer on the default dark background, which also becomes the shared static
        // color.
        setPageBackground(R.color.darker_gray_36);

        // Only the comments panel is reopened. The key matches the one onSaveInstanceState writes.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("comments_view_opened", false)) {
                showCommentsView();
            }
        }
    }

    protected void initViews(View view) {
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        boolean commentsShow = isCommentsViewOpen();
        // The key names must stay in step with the reads in onCreate and onViewCreated, or the
        // state is silently lost.
        state.putBoolean("comments_view_opened", commentsShow);
        state.putBoolean("uploading_from_desktops", uploadingFromDesktops);
    }

    /**
     * The instanceof test also rejects a null primary fragment, so this does nothing before the
     * adapter has a page.
     */
    private void showPrimaryPageView() {
        if (pagesAdapter != null) {
            Fragment fragment = pagesAdapter.getPrimaryFragment();
            if (fragment instanceof PageFragment) {
                ((PageFragment) fragment).showPageView();
            }
        }
    }

    private void hidePrimaryPageView() {
        if (pagesAdapter != null) {
            Fragment fragment = pagesAdapter.getPrimaryFragment();
            if (fragment instanceof PageFragment) {
                ((PageFragment) fragment).hidePageView();
            }
        }
    }

    /**
     * Groups are matched by group name and plain pages by note. TextUtils.equals treats two nulls
     * as equal, so with no pending key a plain page whose note is null also matches.
     */
    private boolean isPendingPage(PageItem page) {
        if (null == page) {
            return false;
        }
        if (page instanceof PageGroupItem) {
            PageGroupItem pageGroupItem = (PageGroupItem) page;
            return TextUtils.equals(pendingPageKey, pageGroupItem.getPageGroupName());
        }
        return TextUtils.equals(pendingPageKey, page.getPageNote());
    }

    private void setPendingPageKey(String key) {
        pendingPageKey = key;
    }

    /**
     * The page this viewer treats as shown. Almost every action (rename, share, copy, delete,
     * to-do) reads it, and it may be null.
     */
    protected abstract PageItem getCurrentPage();

    /**
     * Second choice for selectInitialPage when getCurrentPage gives null.
     */
    protected abstract PageItem getDefaultPage();

    /**
     * getRootView is searched, so the background view may sit outside this fragment's own layout.
     * A zero resource is still applied to the view, which clears its background, but it is not
     * stored as the shared color.
     */
    public void setPageBackground(int resId) {
        View bg = getRootView().findViewById(R.id.fl_page_background);
        if (resId != 0) {
            pageBackgroundColor = resId;
        }
        if (bg != null) {
            bg.setBackgroundResource(resId);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results go to PageSourceHelper and the switch. Among the failed ones,
        // only request 103 is handled: it clears the desktop-upload flag.
        if (Activity.RESULT_OK == resultCode) {
            PageSourceHelper.onActivityResult(getHostActivity(), this, requestCode, resultCode, data);
            switch (requestCode) {
                // The invite screen opened from tokens 234 and 235 with request 101 returns a list
                // of page ids under the "intent" extra, and those pages are shared.
                case 101:
                    if (null != data) {
                        ArrayList<String> pageIdList = data.getStringArrayListExtra("intent");
                        PageShareHelper.getInstance().sharePages(pageIdList);
                    }
                    break;
                // Request 102 is the web note editor, started both by createWebNote and by
                // editWebPage. The intent's action tells a new note from an updated one.
                case 102:
                    Uri sourceFileUri = data.getData();
                    if (sourceFileUri != null) {
                        File sourceFile = new File(sourceFileUri.getPath());
                        // Upload the file
                        String action = data.getAction();
                        if ("com.belrazo.action.CREATE_WEB_NOTE".equals(action)) {
                            if (sdkModel != null) {
                                String filePath = sourceFile.getAbsolutePath();
                                // FilenameUtils.getBaseName drops the folders and the last
                                // extension, so "notes.html" becomes the record name "notes".
                                String fileName = org.apache.commons.io.FilenameUtils.getBaseName(sourceFile.getName());
                                PageGroupItem pageGroup = null;
                                pageGroup = sdkModel.createRecordAt(filePath, fileName, 0, 0, null, WebContentManager.getInstance().getListener());
                                if (pageGroup != null) {
                                    // The new record's group name becomes the pending key, so the
                                    // pager moves to the note once the session reports it created.
                                    setPendingPageKey(pageGroup.getPageGroupName());
                                }
                                WebContentManager.getInstance().reset();
                            }
                        } else if ("com.belrazo.action.UPDATE_WEB_NOTE".equals(action)) {
                            WebContentManager.getInstance().reset();
                        }
                    }
                    break;
                // A successful return from the desktop browser leaves uploadingFromDesktops set,
                // so that onPageItemCreated can still navigate to the uploaded file.
                case 103:
                    break;
                default:
                    break;
            }
        } else if (requestCode == 103) {
            uploadingFromDesktops = false;
        }
    }

    @Override
    public void onMessage(Message msg) {
        // Only messages with what 2 are handled. arg1 selects the handler, and msg.obj is cast to
        // the type that handler expects, so a mismatched object throws ClassCastException. An arg1
        // not listed is ignored.
        switch (msg.what) {
            case 2:
                if (msg.getData() != null) {
                    if (msg.arg1 == 4) {
                        onPickVideos((MediaPickTask.VideoItem) msg.obj);
                    } else if (msg.arg1 == 5) {
                        onTakeVideo((MediaPickTask.VideoItem) msg.obj);
                    } else if (msg.arg1 == 1) {
                        onTakePhoto((MediaPickTask.PhotoItem) msg.obj);
                    } else if (msg.arg1 == 2) {
                        onPickPhotos((List<MediaPickTask.PhotoItem>) msg.obj);
                    } else if (msg.arg1 == 1) {
                        onTakePhoto((MediaPickTask.PhotoItem) msg.obj);
                    } else if (msg.arg1 == 7) {
                        onInsertPicture((MediaPickTask.PhotoItem) msg.obj);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The scaled image path goes onto the primary page through the fragment's addTextItem, the
     * same path the signature picture takes from token 214.
     */
    private void onInsertPicture(MediaPickTask.PhotoItem photoItem) {
        if (photoItem == null) {
            LOG.error(TAG + ": onInsertPicture(), info = null");
        } else {
            LOG.debug(TAG + ": onInsertPicture() - succeed");
            PageFragment fragment = getPageFragment();
            if (fragment != null) {
                fragment.addTextItem(photoItem.scaledPath);
            }
        }
    }


    /**
     * The picked video becomes a new group through PageUtils.createVideo. Its name is kept as the
     * pending key, so the pager jumps to it once the session reports it created.
     */
    private void onPickVideos(MediaPickTask.VideoItem videoItem) {
        if (videoItem != null && sdkModel != null) {
            PageGroupItem pageItem;
            LOG.debug(TAG + ": onPickVideos() - succeed");
            pageItem = PageUtils.createVideo(videoItem, sdkModel, null);
            if (pageItem != null) {
                setPendingPageKey(pageItem.getPageGroupName());
            }
        }
    }

    private void onTakeVideo(MediaPickTask.VideoItem videoItem) {
        if (videoItem != null && sdkModel != null) {
            PageGroupItem pageGroup;
            LOG.debug(TAG + ": onTakeVideo() succeed");
            // Undoes the orientation lock that recordVideo set before opening the camera.
            AndroidUtils.lockOrientation(false, getHostActivity());
            pageGroup = PageUtils.createVideo(videoItem, sdkModel, null);
            if (pageGroup != null) {
                setPendingPageKey(pageGroup.getPageGroupName());
            }
        }
    }

    /**
     * takePhoto locked the orientation before opening the camera, and the lock is released here
     * once the photo arrives.
     */
    private void onTakePhoto(MediaPickTask.PhotoItem photoItem) {
        Log.d(TAG, "onTakePhoto() this=" + this);
        if (photoItem != null && sdkModel != null) {
            PageGroupItem pageGroup;
            // Same unlock as in onTakeVideo, but paired with takePhoto.
            AndroidUtils.lockOrientation(false, getHostActivity());
            pageGroup = PageUtils.createImage(photoItem, sdkModel, null);
            if (pageGroup != null) {
                setPendingPageKey(pageGroup.getPageGroupName());
            }
        }
    }

    /**
     * All picked photos go into one group through createImageWithGroup. No orientation unlock is
     * needed, since pickMultipleImages never locks it.
     */
    private void onPickPhotos(List<MediaPickTask.PhotoItem> photoItemList) {
        Log.d(TAG, "onPickPhotos()");
        if (photoItemList != null && sdkModel != null) {
            PageGroupItem pageGroup;
            pageGroup = PageUtils.createImageWithGroup(photoItemList, sdkModel, null);
            if (pageGroup != null) {
                setPendingPageKey(pageGroup.getPageGroupName());
            }
        }
    }

    /**
     * The token's spare must be a MediaPickTask.VideoItem. A missing item, an empty name or a null
     * session returns null. Otherwise createRecordFull gets the path, size, background, thumbnail,
     * name and duration, and the result also becomes the pending key.
     */
    private PageGroupItem createBelrazoClipFile(Token token) {
        PageGroupItem belrazoClipItem = null;
        if (token != null && sdkModel != null) {
            MediaPickTask.VideoItem videoItem = (MediaPickTask.VideoItem) token.getSpare();
            if (videoItem != null) {
                if (TextUtils.isEmpty(videoItem.name)) {
                    LOG.error(TAG + ": The file name cannot be empty");
                } else {
                    LOG.debug(TAG + ": createBelrazoClipFile(), note length=" + videoItem.duration);
                    belrazoClipItem = sdkModel.createRecordFull(videoItem.path,
                            videoItem.width,
                            videoItem.height,
                            videoItem.backgroundPath,
                            videoItem.thumbnailPath,
                            videoItem.name,
                            videoItem.duration,
                            null);
                    if (belrazoClipItem != null) {
                        setPendingPageKey(belrazoClipItem.getPageGroupName());
                    }
                }
            }
        }
        return belrazoClipItem;
    }

    @com.squareup.otto.Subscribe
    public void processEvent(final Token token) {
        // Bus event handler. The token's type selects the case, and types not listed are ignored.
        // Some cases take their payload from the bundle, others from spare, tag or data, so each
        // sender must fill the field its case reads.
        int type = token.getType();
        switch (type) {
            case 193: {
                // Type 193 is the request code that onTodoClicked gives its input dialog. The
                // bundle must be non-null, and an empty text adds nothing.
                Bundle bundle = token.getBundle();
                String todoText = bundle.getString("textInput");
                if (!TextUtils.isEmpty(todoText)) {
                    addTodoItem(todoText);
                }
                break;
            }
            case 121:
            case 238:
                if (!super.isDetachedOrFinishing()) {
                    // The copying HUD is shown only for a token attached to this viewer's own
                    // session. onResourceCopied, onResourceCopyError, onEntryOutOfDate and
                    // onDeleteFailed dismiss it.
                    if (token.getAttached() == sdkModel) {
                        ProgressHud.showMessage(getHostActivity(), BinderApplicationDelegate.getString(R.string.Copying));
                    }
                }
                break;
            case 153:
                // The clip is created and navigated to through the pending key, and the returned
                // group is not kept.
                createBelrazoClipFile(token);
                break;
            case 206:
                // Unlike type 153, the clip group is also kept as pendingPageGroup, so its upload
                // progress shows the HUD and its completion shares it.
                pendingPageGroup = createBelrazoClipFile(token);
                break;
            case 215:
            case 224: {
                PageGroupItem pageGroup = (PageGroupItem) token.getSpare();
                if (pageGroup != null) {
                    setPendingPageKey(pageGroup.getPageGroupName());
                }
                break;
            }
            // The signature editor's picture (null when cancelled) goes on the page.
            case 214: {
                String name = (String) token.getSpare();
                addTextItem(name);
                break;
            }
            case 216: {
                // A one-shot edit deferred by openWebPageEditor. It opens the editor for the page
                // the primary fragment holds when this token arrives.
                if (pendingWebEdit) {
                    pendingWebEdit = false;
                    editWebPage(getPageFragment().getPage());
                }
                break;
            }
            // The bubble editor's annotation comes in data, the tag editor's in spare.
            case 221: {
                Annotation annotation = (Annotation) (token.getSpare() instanceof Annotation ? token.getSpare() : token.data);
                addAnnotation(annotation);
                break;
            }
            case 220: {
                Annotation annotation = (Annotation) token.tag;
                addAnnotation(annotation);
                break;
            }
            case 217: {
                // The spare must be a Boolean; a null one throws when it is unboxed.
                boolean enabled = (Boolean) token.getSpare();
                setAnnotationEnabled(enabled);
                break;
            }
            case 218: {
                refreshPrimaryPage();
                break;
            }
            case 223: {
                clearPageView();
                break;
            }
            case 111: {
                closeComments();
                break;
            }
            case 112: {
                Bundle bundle = token.getBundle();
                if (bundle != null) {
                    // A missing count reads as 0 and reaches the onCommentCountChanged hook.
                    int count = bundle.getInt("count", 0);
                    onCommentCountChanged(count);
                }
                break;
            }
            case 234:
            case 235: {
                // Both types open the invite screen with request 101 and the public link from
                // spare. The token type itself goes in as email_public_link_type, so the screen
                // can tell the two apart, and its result comes back to case 101 of
                // onActivityResult.
                Bundle bundle = new Bundle();
                bundle.putInt("invite_type", 9);
                bundle.putString("public_link", (String) token.getSpare());
                bundle.putInt("email_public_link_type", type);
                UiUtils.startFragmentForResult(getHostActivity(), this, 101, MXInviteActivity.class, null, bundle);
                break;
            }
            default:
                break;
        }
    }

    /**
     * This helper and those that follow forward to the primary page fragment and do nothing when
     * there is none.
     */
    private void addTextItem(String pagePath) {
        PageFragment fragment = getPageFragment();
        if (fragment != null) {
            fragment.addTextItem(pagePath);
        }
    }

    private void removeAnnotation(Annotation annotation) {
        PageFragment fragment = getPageFragment();
        if (fragment != null) {
            fragment.removeAnnotation(annotation);
        }
    }

    public void addAnnotation(Annotation annotation) {
        PageFragment fragment = getPageFragment();
        if (fragment != null) {
            fragment.addAnnotation(annotation);
        }
    }

    private void clearPageView() {
        PageFragment fragment = getPageFragment();
        if (fragment != null) {
            fragment.clearPageView();
        }
    }

    private void refreshPrimaryPage() {
        PageFragment fragment = getPageFragment();
        if (fragment != null) {
            fragment.refreshPageView();
        }
    }

    /**
     * Overridable. The comment fragment's close request, bus token 111 and subclasses all route
     * through here.
     */
    protected void closeComments() {
        hideCommentsView();
    }

    /**
     * Hook fed by updatePendingCount on every page change and by token 112. The base class ignores
     * the count.
     */
    protected void onCommentCountChanged(int count) {
    }

    public PageFragment getPageFragment() {
        // The cast throws if the primary fragment is not a PageFragment. Callers check only for
        // null.
        return (PageFragment) pagesAdapter.getPrimaryFragment();
    }

    /**
     * Returns false for every value of force.
     */
    public boolean canExit(boolean force) {
        boolean exitNow = false;
        return exitNow;
    }

    /**
     * boardName is the text typed into dialog 193. It is looked up as a binder name, and the
     * current page is added as a to-do there. When no binder has that name or no task manager
     * comes back, nothing happens and no toast shows.
     */
    private void addTodoItem(String boardName) {
        PageItem page = getCurrentPage();
        if (sdkModel != null && page != null) {
            BoardItem binderState = sdkModel.getBinderByName(boardName);
            if (binderState != null) {
                BaseTodoManager todoManager = sdkModel.fetchTask(binderState, (TodoListener) null);
                if (todoManager != null) {
                    todoManager.addTodos(Arrays.asList(page));
                    UiUtils.showLongToast(getHostActivity(), R.string.New_To_Do_added);
                }
            }
        }
    }

    final void deleteCurrentPage() {
        if (sdkModel == null) {
            LOG.error(TAG + ": deleteCurrentPage(), failed");
            return;
        }
        PageItem pageItem = getCurrentPage();
        // Only the result 10000 leads to the pager's onPageRemoved; any other value shows the
        // delete-failure message.
        int result = sdkModel.indexOfHandle(pageItem);
        if (result == 10000) {
            if (null != pager) {
                pager.onPageRemoved();
            }

        } else {
            super.showMessage(BinderApplicationDelegate.getString(R.string.Failed_to_delete_the_current_page_Please_try_again));
        }
    }

    private void showCommentsView() {
        // The panel opens only once the pager adapter exists, so restoring it in onViewCreated
        // before the adapter is set leaves it closed.
        if (commentsHolder != null && pagesAdapter != null) {
            commentsHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Besides hiding the panel, this closes the soft keyboard anchored at the panel and clears the
     * comment fragment's selection, so a reopened panel starts unselected.
     */
    protected void hideCommentsView() {
        if (commentsHolder != null) {
            commentsHolder.setVisibility(View.GONE);
            AndroidUtils.hideSoftInput(getHostActivity(), commentsHolder);
            if (commentFragment != null) {
                commentFragment.clearSelection();
            }
        }
    }

    public boolean isCommentsViewOpen() {
        return commentsHolder != null && commentsHolder.getVisibility() == View.VISIBLE;
    }

    /**
     * The clicked position is used directly as a pager index without animation. The pager then
     * reports the selection through onPageSelected when the index changes.
     */
    @Override
    public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> parent, View view, int position, long id) {
        if (null != pager) {
            pager.setCurrentItem(position, false);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        LOG.debug(TAG + ": onPageSelected position=" + position);
        // Audio from the previous page is stopped before any hook for the new page runs.
        if (AudioPlayerManager.getInstance().isPlaying()) {
            AudioPlayerManager.getInstance().stop(BinderApplicationDelegate.getContext(), null);
        }
        // getPageAt returns null for an index outside the list, so updateForPage, onPageDisplayed
        // and the listeners must accept a null page.
        PageItem curPage = getPageAt(position);
        if (pages != null) {
            // Example: with three pages, position 2 gives previous = pages[1] and next = null, and
            // position 0 gives previous = null. The upper bound on position - 1 also covers a
            // position left beyond a shortened list.
            PageItem previous = (position - 1 >= 0) && ((position - 1) < pages.size()) ? pages.get(position - 1) : null;
            PageItem next = (position + 1 < pages.size()) ? pages.get(position + 1) : null;
            onPageChangedNeighbors(previous, curPage, next);
        }
        updateForPage(curPage);
        updatePendingCount(curPage);
        if (pageSelectionListener != null && pager != null) {
            // The listener receives false and whether paging is unlocked. navigateToPage sends the
            // whiteboard test in the second argument instead.
            pageSelectionListener.onPageSelected(curPage, false, !pager.isPagingLocked());
        }
        onPageDisplayed(curPage);
        onPageSwitched(curPage);
    }

    /**
     * Posts a toast with the name of the file that the previous neighbour's note names, 300 ms
     * later. This happens only when the previous neighbour has a non-empty note that differs from
     * the note of the page getCurrentPage reports, and that also equals the note of the selected
     * or the next page. When the previous
     * neighbour is the page being shown, a pending toast is cancelled.
     */
    private void onPageChangedNeighbors(PageItem lastPage, PageItem curPage, PageItem nextPage) {
        if (lastPage != null && sdkModel != null) {
            String pageUID = lastPage.getPageNote();
            PageItem showingPage = getCurrentPage();
            String showingPageUid = null;
            if (showingPage != null) {
                showingPageUid = showingPage.getPageNote();
            }
            if (!TextUtils.isEmpty(pageUID) && !TextUtils.equals(pageUID, showingPageUid)) {
                if ((curPage != null && TextUtils.equals(curPage.getPageNote(), pageUID))
                        || (nextPage != null && TextUtils.equals(nextPage.getPageNote(), pageUID))) {
                    String seq = sdkModel.getLabelFor(pageUID);
                    if (!TextUtils.isEmpty(seq)) {
                        mainHandler.postDelayed(new ShowToastRunnable(this, seq), 300);
                    }
                }
            } else if (showingPageUid != null && TextUtils.equals(showingPageUid, pageUID)) {
                if (toast != null) toast.cancel();
            }
        }
    }

    /**
     * The listener receives the current annotating flag and false.
     */
    protected void onPageSwitched(PageItem page) {
        if (pageSwitchListener != null) {
            pageSwitchListener.onPageSwitched(page, annotating, false);
        }
    }

    /**
     * A null page reports zero pending elements, so the count is cleared when no page is shown.
     */
    protected void updatePendingCount(PageItem page) {
        int count = 0;
        if (page != null) {
            count = page.countPendingElements();
        }
        onCommentCountChanged(count);
    }

    /**
     * Subclass refresh for the selected page. It runs before the count, listener and display
     * hooks, and receives null when the position has no page.
     */
    protected abstract void updateForPage(PageItem page);

    @Override
    public void onPageItemCreated(PageItem pageItem) {
        LOG.debug(TAG + ": boardPageCreated(), begin");
        // The whole list is reloaded rather than the one item inserted, so positions stay in step
        // with the session's order.
        if (sdkModel != null && pageItem != null) {
            pages = loadPageList();
            if (pagesAdapter != null) {
                pagesAdapter.setPages(pages);
            }
            if (thumbsAdapter != null) {
                thumbsAdapter.reloadPages(pages);
            }
            // Get the target page
            PageItem targetPage = getTargetPage(pageItem);
            if (pageItem instanceof PageGroupItem) {
                String groupId = ((PageGroupItem) pageItem).getPageGroupName();
                // A subclass-registered name wins over the current pending key. It takes that key
                // and the HUD shown for the batch is dismissed.
                if (pendingPageNames != null && pendingPageNames.contains(groupId)) {
                    setPendingPageKey(groupId);
                    pendingPageNames.clear();
                    if (!super.isDetachedOrFinishing()) {
                        ProgressHud.dismissLocked();
                    }
                }
            }
            // A finished desktop upload makes the next group that the app's user created navigate
            // even without a pending key; another participant's file leaves the flag set. The flag
            // is reset at once, so later pages from the same upload leave the pager where it is.
            if (targetPage != null && (isPendingPage(pageItem) || uploadingFromDesktops
                    && TextUtils.equals(targetPage.getPageOwnerId(), AccountManager.getInstance().getUserId()))) {
                uploadingFromDesktops = false;
                navigateToPage(targetPage);
                if (pageSelectionListener != null) {
                    pageSelectionListener.onPageCreated(targetPage);
                }
            }
            LOG.debug(TAG + ": boardPageCreated(), end");
        }
    }

    /**
     * Looks up the handle named by a group's page uid; a plain page gives null. sdkModel must be
     * non-null, which onPageItemCreated checks before calling.
     */
    protected PageItem getTargetPage(PageItem pageItem) {
        PageItem targetPage = null;
        if (pageItem instanceof PageGroupItem) {
            PageGroupItem pageGroup = (PageGroupItem) pageItem;
            targetPage = sdkModel.getHandleByName(pageGroup.getPageUid());
        }
        return targetPage;
    }

    public boolean isPendingGroupPage(PageItem page) {
        // Matching uses isSamePage against the stored clip group. pendingPageGroup stays set after
        // the upload until clearPendingPageGroup or onDestroy.
        return page != null && pendingPageGroup != null && pendingPageGroup.isSamePage(page);
    }

    public void clearPendingPageGroup() {
        pendingPageGroup = null;
    }

    @Override
    public void onPageItemUpdated(PageItem pageItem) {
        // pageItem must be non-null, because this log line calls loadThumbnail on it.
        LOG.debug(TAG + ": boardPageUpdated(), page=" + pageItem.loadThumbnail());
        if (thumbsAdapter != null) {
            thumbsAdapter.notifyDataSetChanged();
        }
        PageItem curPage = getCurrentPage();
        // The display hook runs again only when the updated item is the page this viewer treats as
        // current. Other pages get just the thumbnail refresh.
        if (curPage != null && curPage.isSamePage(pageItem)) {
            onPageDisplayed(pageItem);
        }
    }

    /**
     * The page's download ended (BinderCache.onError reports it): the strip draws its thumbnail,
     * as for an update.
     */
    @Override
    public void onPageItemError(PageItem pageItem) {
        onPageItemUpdated(pageItem);
    }

    @Override
    public void onPageItemDeleted(PageItem pageItem) {
        LOG.debug(TAG + ": boardPageDeleted()");
        // contains uses equals, so a deleted page that was never listed is ignored.
        if (pageItem != null && pages != null && pages.contains(pageItem)) {
            pages = loadPageList();
            if (pagesAdapter != null) {
                pagesAdapter.setPages(pages);
            }
            if (thumbsAdapter != null) {
                thumbsAdapter.reloadPages(pages);
            }
            if (pageSelectionListener != null && pages != null && pages.isEmpty()) {
                pageSelectionListener.onPagesEmpty();
            }
            // The pager must exist here. Example: with [A, B, C] showing B at 1, deleting B leaves
            // [A, C], and re-selecting whatever index the pager now holds (C at 1 if it stays)
            // refreshes the hooks for the page that moved in.
            int currentPosition = pager.getCurrentItem();
            LOG.debug(TAG + ": boardPageDeleted(), currentPosition = " + currentPosition);
            onPageSelected(currentPosition);
        }
    }

    @Override
    public void onPageItemGrouped(PageItem pageItem, PageGroupItem pageGroupItem) {
        // An already listed page now in a group refreshes like an update. An unlisted page with a
        // group goes through creation, which reloads the list but navigates only if the item is a
        // pending group.
        if (pages != null && pages.contains(pageItem)) {
            onPageItemUpdated(pageGroupItem);
        } else if (pages != null && pageGroupItem != null) {
            onPageItemCreated(pageItem);
        }
    }

    @Override
    public void onPagesReordered() {
        LOG.debug(TAG + ": boardPageOrderUpdated() begin");
        // Only the list is reloaded; the selection is not re-run, so the hooks keep the page they
        // last saw.
        if (!super.isDetachedOrFinishing()) {
            pages = loadPageList();
            if (pagesAdapter != null) {
                pagesAdapter.setPages(pages);
            }
            if (thumbsAdapter != null) {
                thumbsAdapter.reloadPages(pages);
            }
            LOG.debug(TAG + ": boardPageOrderUpdated() end");
        }
    }

    protected void navigateToPage(PageItem page) {
        // indexOfPage uses equals, unlike the isSamePage search that selectInitialPage does, so
        // the page must be the same kind of object the list holds.
        int pos = indexOfPage(page);
        if (pos != -1) {
            if (pager != null) {
                boolean inSight = pager.getCurrentItem() == pos;
                pager.setCurrentItem(pos, false);
                // a page that lands at the index in sight changes no index, so the pager reports nothing
                if (inSight) {
                    onPageSelected(pos);
                }
            }
            if (pageSelectionListener != null) {
                // The listener is told annotation applies only to whiteboard pages.
                boolean annotatable = page.getPageType() == BinderTypes.PageType.PAGE_TYPE_WHITEBOARD;
                pageSelectionListener.onPageSelected(page, annotatable, !pager.isPagingLocked());
            }
        }
        // The pending key is cleared even when the page is not in the list, so a failed navigation
        // is not retried.
        setPendingPageKey((String) null);
    }

    @Override
    public void onMemberAdded(Member member) {
    }

    @Override
    public void onMemberUpdated(Member member) {
    }

    @Override
    public void onMemberRemoved(Member member) {
    }

    @Override
    public void onEntryHidden() {
        LOG.debug(TAG + ": onBoardRequestSuccess ");
    }

    @Override
    public void onLoadFailed(int error, String message) {
        LOG.debug(TAG + ": code=" + error + " message=" + message);
        // Only error 403 produces a message. Every other code is only logged.
        showPrivilegeError(error);
    }

    @Override
    public void onResourceCopied() {
        if (!super.isDetachedOrFinishing()) {
            // Ends the HUD that tokens 121 and 238 showed for this session.
            ProgressHud.dismissLocked();
            UiUtils.showToast(BinderApplicationDelegate.getContext(), R.string.Copied_Successfully);
        }
    }

    @Override
    public void onResourceCopyError(int errorCode, String errorMessage) {
        if (!super.isDetachedOrFinishing()) {
            ProgressHud.dismissLocked();
            UiUtils.showToast(BinderApplicationDelegate.getContext(), R.string.Failed_to_copy);
        }
    }

    @Override
    public void onBoardContentsLoaded(List<FeedItem> feeds,
                              List<PageItem> pages,
                              List<BoardItem> binders,
                              BoardState boardState,
                              String defaultActionType) {

    }

    @Override
    public void onSearchError(int errorCode, String message, BoardState boardState, String defaultActionType) {

    }

    @Override
    public void onEntryReset() {

    }

    @Override
    public void onEntryUnpinned() {

    }

    @Override
    public void onCommitFailed(int errorCode, String message) {

    }

    @Override
    public void onPropertiesChanged(String requestId, String url, String downloadUrl) {
        LOG.debug(TAG + ": onBoardRequestPublicViewUrlSuccess()");
        if (!super.isDetachedOrFinishing()) {
            ProgressHud.dismissLocked();
        }
        // A provider registered with the view manager takes the result first. Only without one are
        // the share options shown, keyed by requestId.
        StatusCallback provider = BinderViewManager.getInstance().getProvider();
        if (provider != null) {
            provider.onMessageReceived(requestId, downloadUrl);
        } else {
            if (!TextUtils.isEmpty(requestId)) {
                PageShareHelper.getInstance().showShareOptions(requestId);
            }
        }
    }

    @Override
    public void onResetFailed(int errorCode, String errorMessage) {
        LOG.debug(TAG + ": onBoardRequestPublicViewUrlFailed(), code = " + errorCode + ", message = " + errorMessage);
        if (!super.isDetachedOrFinishing()) {
            ProgressHud.dismissLocked();
        }
        // As in onPropertiesChanged, a registered provider receives the code. Otherwise only 403
        // leads to the privilege message.
        StatusCallback provider = BinderViewManager.getInstance().getProvider();
        if (provider != null) {
            provider.onCodeReceived(errorCode, errorMessage);
        } else {
            showPrivilegeError(errorCode);
        }
    }

    /**
     * A failed viewer link request is handled as onResetFailed handles it.
     */
    @Override
    public void notifyViewerError(int errorCode, String errorMessage) {
        onResetFailed(errorCode, errorMessage);
    }

    @Override
    public void notifyDownloadError(int errorCode, String errorMessage) {
    }

    @Override
    public void onBoardError(int rejectType, String reason) {

    }

    @Override
    public void onTransferCompleted(long complete, long total, Object tag) {

    }

    @Override
    public void onDataCreated(Object tag) {

    }

    @Override
    public void onConversionDone(Object tag) {

    }

    @Override
    public void onTransferCanceled(long type, long error, Object tag) {

    }

    @Override
    public void onDataDeleted(Object tag) {

    }

    @Override
    public void onConvertFailed(Object tag) {

    }

    @Override
    public void onCommentCreated(CommentResource commentResource) {

    }

    @Override
    public void onCommentUpdated(CommentResource commentResource) {

    }

    @Override
    public void onCommentUploaded(CommentResource commentResource) {

    }

    @Override
    public void onFeedCreated(FeedItem feedItem) {

    }

    @Override
    public void onFeedUpdated(FeedItem feedItem) {

    }

    @Override
    public void onFeedDeleted(FeedItem feedItem) {

    }

    @Override
    public void onFeedProgress(FeedItem feedItem, double v) {

    }

    @Override
    public void onFeedLoaded(FeedItem feedItem) {

    }

    @Override
    public void onFeedSaved(FeedItem feedItem) {

    }

    @Override
    public void onCommentResult(String requestId, String fullDownloadUrl, CommentResource commentResource) {

    }

    @Override
    public void onCommentFailed(int errorCode, String errorMessage, CommentResource commentResource) {

    }

    @Override
    public void onFeedResult(String requestId, String url, String downloadUrl, FeedItem feedItem) {

    }

    @Override
    public void onFeedTransferProgress(FeedItem feedItem, long complete, long total) {

    }

    @Override
    public void onFeedFailed(int errorCode, String errorMessage, FeedItem feedItem) {

    }

    @Override
    public void onPageEvent(String requestId, String fullDownloadUrl, String thumbnailUrl, FeedItem feedItem) {

    }

    @Override
    public void onFeedSaveFailed(int errorCode, String errorMessage, FeedItem feedItem) {

    }

    @Override
    public void onEntryClosed() {
        // Closing the entry ends the host screen through the host listener; without a listener
        // nothing happens.
        if (hostListener != null) {
            hostListener.finishActivity();
        }
    }

    @Override
    public void onSyncFailed(int errorCode, String message) {

    }

    @Override
    public void onMemberChanged(Member member) {

    }

    @Override
    public void onEntryCommitted() {

    }

    @Override
    public void onPageItemProgress(PageItem page, long taken, long total) {
        // Page download progress is not shown here. It is posted on the bus as a type 140 message,
        // with the page, taken in key and total in value, for other subscribers.
        PayloadMessage msg = new PayloadMessage(140, null);
        msg.setPage(page);
        msg.key = taken;
        msg.value = total;
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onPageItemUploadProgress(PageItem pageItem, long taken, long total) {
        // Progress is shown only for the clip kept by token 206. The HUD is shown again on each
        // progress event.
        if (pageItem != null && isPendingGroupPage(pageItem)) {
            // Show the loading progress dialog
            if (!super.isDetachedOrFinishing()) {
                ProgressHud.showLoading(getHostActivity());
            }
        }
    }

    @Override
    public void onPageUploaded(PageItem pageItem) {
        // Only the pending clip is shared on completion; other uploads pass through silently.
        if (pageItem != null && isPendingGroupPage(pageItem)) {
            // Dismiss the loading progress dialog
            if (!super.isDetachedOrFinishing()) {
                ProgressHud.dismissLocked();
                sharePage(pageItem);
            }
        }
    }

    @Override
    public void onBoardLoaded(boolean createNew) {
        LOG.debug(TAG + ": onBoardLoadSuccess");
        // INVISIBLE keeps the bar's layout space while hiding it.
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.INVISIBLE);
        }
        if (hostListener != null) {
            // The host dismisses its own loading UI before it hears that loading finished.
            hostListener.dismissLoading();
            hostListener.onLoadingFinished();
        }
    }

    @Override
    public void onEntryLoaded() {
        if (hostListener != null) {
            hostListener.onSessionReady();
        }
    }

    @Override
    public void onFeedCount(FeedItem feedItem, int status, int reason) {

    }

    @Override
    public void onPublicUrlReady(CommentResource commentResource, String url, String downloadUrl) {
        // Public links for media comments belong to the comment fragment, which gets the URLs with
        // the comment unchanged.
        if (commentFragment != null) {
            commentFragment.onMediaCommentPublicViewUrlRequestSuccess(url, downloadUrl, commentResource);
        }
    }

    @Override
    public void onPublicUrlFailed(CommentResource commentResource, String message, int errorCode) {
        if (commentFragment != null) {
            commentFragment.onMediaCommentPublicViewUrlRequestFailed(errorCode, message, commentResource);
        }
    }

    @Override
    public void onShowFailed(int errorCode, String message) {

    }

    @Override
    public void onPinFailed(int errorCode, String message) {

    }

    @Override
    public void onUrlReceived(String requestId) {

    }

    @Override
    public void onPageItemFailed(int action, String pageId, PageItem page) {

    }

    @Override
    public void onPageItemResult(String oldId, PageItem page) {

    }

    @Override
    public void onEntryUnlocked() {

    }

    @Override
    public void onUnpinFailed(int errorCode, String message) {

    }

    @Override
    public void onNameChanged(String title) {

    }

    public void onBoardStateChanged(int state) {

    }

    @Override
    public void onCommentDeleted(CommentResource commentResource) {

    }

    @Override
    public void onBoardItemCreated(BoardItem binder) {

    }

    @Override
    public void onBoardItemUpdated(BoardItem binder) {

    }

    @Override
    public void onBoardItemDeleted(BoardItem binder) {

    }

    @Override
    public void onBoardPageResult(String url, String requestId, String downloadUrl, BoardPage boardPage) {
        LOG.debug(TAG + ": " + String.format("onResourcePublicViewUrlRequestSuccess(), url = %s, downloadUrl = %s", url, downloadUrl));
        // The HUD raised by shareFile or sharePage is dismissed, and the share options open for
        // the returned url.
        if (!super.isDetachedOrFinishing()) {
            ProgressHud.dismissLocked();
            PageShareHelper.getInstance().showShareOptions(url);
        }
    }

    @Override
    public void onBoardPageFailed(int errorCode, String errorMessage, BoardPage boardPage) {
        LOG.debug(TAG + ": " + String.format("onResourcePublicViewUrlRequestFailed(), code = %d, message = %s", errorCode, errorMessage));
        // The failure is reported as a long toast on the application context, so it shows even
        // when no activity is attached.
        UiUtils.showLongToast(BinderApplicationDelegate.getContext(), R.string.Resource_are_not_ready_for_sharing_Please_try_again);
    }

    @Override
    public void onBoardPageProgress(BoardPage boardPage, long complete, long total) {

    }

    @Override
    public void onBoardPageCreated(BoardPage boardPage) {

    }

    @Override
    public void onEntryLocked() {

    }

    @Override
    public void onLockFailed(int errorCode, String message) {

    }

    @Override
    public void onBoardSaved() {

    }

    @Override
    public void onUnlockFailed(int errorCode, String message) {

    }

    @Override
    public void onTagAdded(String name) {

    }

    @Override
    public void onOpenFailed(int errorCode, String message) {

    }

    @Override
    public void onDataSaved(Object tag) {

    }

    @Override
    public void onDataCleared(Object tag) {

    }

    @Override
    public void onTransferProgress(long complete, long total, Object tag) {

    }

    @Override
    public void onTagRemoved(String name) {

    }

    @Override
    public void onRenameFailed(int errorCode, String message) {

    }

    @Override
    public void onPageCreated(PageNode node) {

    }

    @Override
    public void onPageUpdated(PageNode node) {

    }

    @Override
    public void onPageDeleted(PageNode node) {

    }

    @Override
    public void onFolderCreated(PageNode node) {

    }

    @Override
    public void onUnloadFailed(int errorCode, String message) {

    }

    @Override
    public void onFolderDeleted(PageNode node) {

    }

    @Override
    public void onFolderUpdateError(PageNode node, int errorCode, String message) {

    }

    @Override
    public void onPageGroupCreated(PageGroupItem pageGroupItem) {

    }

    @Override
    public void onPageGroupUpdated(PageGroupItem pageGroupItem) {
        LOG.debug(TAG + ": boardFileUpdated fileName=" + pageGroupItem.getPageLabel());
    }

    @Override
    public void onPageGroupDeleted(PageGroupItem pageGroupItem) {

    }

    @Override
    public void onFolderUpdated(PageNode node) {

    }

    @Override
    public void onViewLinkReady(String name, String id) {

    }

    @Override
    public void onLeaveFailed(int errorCode, String message) {

    }

    @Override
    public void onEntryOutOfDate() {
        // copyFileToBinder set both this item and the pending key to its group name. Replaying it
        // through onPageItemCreated therefore navigates to the copy's target page, provided the
        // group's page uid resolves.
        if (pendingCopyItem != null) {
            onPageItemCreated(pendingCopyItem);
            pendingCopyItem = null;
        }
        if (!super.isDetachedOrFinishing()) {
            ProgressHud.dismissLocked();
            UiUtils.showToast(BinderApplicationDelegate.getContext(), R.string.Copied_Successfully);
        }
    }

    @Override
    public void onDeleteFailed(int errorCode, String message) {
        // A failed copy drops the item without replay, so nothing navigates.
        pendingCopyItem = null;
        if (!super.isDetachedOrFinishing()) {
            ProgressHud.dismissLocked();
            UiUtils.showToast(BinderApplicationDelegate.getContext(), R.string.Failed_to_copy);
        }
    }

    @Override
    public void onPageCopied(PageNode node) {

    }

    @Override
    public void onFolderDeleteError(PageNode node, String message, int errorCode) {

    }

    @Override
    public void onPageGroupLoaded(PageGroupItem pageGroupItem) {

    }

    @Override
    public void onFileUpdateError(PageGroupItem pageGroupItem, String message, int errorCode) {

    }

    @Override
    public void onBoardChanged(BoardState boardState) {

    }

    @Override
    public void onFileMoveError(BoardState boardState, String message, int errorCode) {

    }

    @Override
    public void onEntrySynced() {

    }

    @Override
    public void onInviteFailed(int errorCode, String message) {

    }

    @Override
    public void onEntryUpToDate() {
        if (hostListener != null) {
            // The host is told the board is in sync; false is never sent from here.
            hostListener.onBoardSyncChanged(true);
        }
    }

    /**
     * Passed as REQUEST_FROM to the local and cloud file browsers. A subclass overrides it to
     * identify itself.
     */
    protected String getRequestFrom() {
        return "PAGE_VIEW";
    }

    /**
     * Passed as "flattened" to the cloud file browser.
     */
    protected boolean isFlattened() {
        return false;
    }

    protected void createWhiteboard() {
        if (sdkModel != null) {
            PageGroupItem pageGroup = null;
            // The new whiteboard is titled with the localized Whiteboard string, and its group
            // name becomes the pending key for navigation.
            String title = BinderApplicationDelegate.getString(R.string.Whiteboard);
            pageGroup = PageUtils.createWhiteboard(sdkModel, null, title);
            if (pageGroup != null) {
                setPendingPageKey(pageGroup.getPageGroupName());
            }
        }
    }

    public void showUploadLimit() {
        // The toast needs only the application context, but it is skipped when no host activity is
        // attached.
        if (getHostActivity() != null) {
            String text = getLocalizedString(R.string.Upload_limitation);
            UiUtils.showToast(BinderApplicationDelegate.getContext(), text);
        }
    }

    protected void showPrivilegeError(int error) {
        if (sdkModel != null && error == 403) {
            // The message is formatted with the session key.
            String text = getFormattedString(R.string.You_do_not_have_required_privileges_to_change_copy_or_share_the_binder, sdkModel.getKey());
            UiUtils.showToast(BinderApplicationDelegate.getContext(), text);
        }
    }

    /**
     * Hook called before the more menu and the copy options open. The base class does nothing.
     */
    protected void setMenuVisible(boolean visible) {
    }

    /**
     * The action panel belongs to the subclass that inflates it, so the base viewer has nothing
     * that follows the panel's controls; a subclass with such controls overrides this.
     */
    @Override
    public void setControlsHidden(boolean hidden) {
    }

    protected void onViewStateChanged() {
    }

    /**
     * Runs after each selection and again when the current page is updated by the session.
     */
    protected void onPageDisplayed(PageItem page) {
    }

    protected boolean canEditPages() {
        boolean result = false;
        if (sdkModel != null) {
            // getSortOrder is read as the access level. Only read-write and owner levels count as
            // editable, and without a session nothing is editable.
            BinderTypes.AccessLevel accessLevel = sdkModel.getSortOrder();
            if (accessLevel == BinderTypes.AccessLevel.BOARD_READ_WRITE
                    || accessLevel == BinderTypes.AccessLevel.BOARD_OWNER) {
                result = true;
            }
        }
        return result;
    }

    // Loads the page source file and opens it in the web note editor.
    private void editWebPage(BasePage page) {
        if (page != null && page.getSourcePath() != null) {
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(page.getSourcePath()), "UTF-8"));
                // readLine drops line terminators, so the lines are joined without newlines:
                // "<p>a</p>" and "<p>b</p>" on two lines become "<p>a</p><p>b</p>".
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    builder.append(line);
                }
                reader.close();
                // The editor is opened with request 102 and the page's title, so its result comes
                // back to case 102 of onActivityResult.
                WEditorFragment.launchUpdate(getHostActivity(), this, 102, builder.toString(), getPageTitle(getCurrentPage()), page);
            } catch (IOException e) {
                // A read failure is only logged and no editor opens; the finally block closes the
                // reader on every path.
                LOG.debug(TAG + ": onWebPageEditStarted", e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void openWebPageEditor(BasePage module) {
        String fileName = module.getFileName();
        // Mail and HTML files are never opened in the web editor. The suffix test is
        // case-sensitive, so ".HTML" still passes.
        if (fileName != null && (fileName.endsWith(".eml") || fileName.endsWith(".html"))) {
            return;
        }
        // Without a source file on disk the edit is deferred, and token 216 performs it later.
        if (PageUtils.hasPageSourceFile(module)) {
            editWebPage(module);
        } else {
            pendingWebEdit = true;
        }
    }

    protected boolean isCalledFromAnnotationSdk() {
        // Reads the caller_annotation_sdk argument; without arguments it is false.
        Bundle bundle = super.getArgsBundle();
        if (bundle == null) {
            return false;
        }
        return bundle.getBoolean("caller_annotation_sdk");
    }

    private void rotatePage() {
        if (pagesAdapter != null) {
            PageFragment fragment = (PageFragment) pagesAdapter.getPrimaryFragment();
            if (fragment != null) {
                fragment.rotatePageWithConfirm();
            }
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onFlagClicked(View view) {
        // Tapping the flag finishes the host activity outright, without asking.
        getHostActivity().finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCommentsClicked(View view) {
        showCommentsView();
    }

    @Override
    public void onRecordClicked(View view) {
        // Recording proceeds only when showAccessError returns true for the session's level and
        // key.
        if (sdkModel != null && ErrorHelper.showAccessError(getHostActivity(), sdkModel.getSortOrder(), sdkModel.getKey())) {
            if (recordCallback != null) {
                recordCallback.onRecordStart();
            }
            // The orientation stays locked from here until onCountdownFinished leads to
            // endRecordingSession.
            AndroidUtils.lockOrientation(true, getHostActivity());
            // The timer gets 4 * 1000 ms in total and 1000 ms steps, and its end reaches
            // onCountdownFinished.
            new PageCountdownTimer(this, getHostActivity(), 4 * 1000, 1000).start();
        }
    }

    @Override
    public void onRecordDoneClicked(View view) {
    }

    @Override
    public void onRecordStopped() {
    }

    @Override
    public void onRecordPaused() {
    }

    @Override
    public void onRecordResumed() {
    }

    @Override
    public void onSaveClicked(View view) {
        // Opens AddAppFragment in the stack activity; no page data is passed.
        UiUtils.startStackActivity(getHostActivity(), MXStackActivity.class, AddAppFragment.class.getName(), null);
    }

    @Override
    public void onDeleteClicked(View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
        builder.setMessage(R.string.Do_you_want_to_delete_the_current_page);
        // Only the positive button, through DeletePageClickListener, leads to deletion; cancel
        // only dismisses.
        builder.setPositiveButton(R.string.Delete, new DeletePageClickListener(this));
        builder.setNegativeButton(R.string.Cancel, new DismissClickListener(this));
        builder.show();
    }

    @Override
    public void onTodoClicked(View view) {
        // The dialog uses request 193, the token type whose "textInput" processEvent turns into a
        // to-do for the current page.
        super.showInputDialog(BinderApplicationDelegate.getString(R.string.Add_a_To_Do_item), null, 193,
                R.string.Done, null);
    }

    @Override
    public void onLinkClicked(View view) {
        renamePage();
    }

    /**
     * The panel's title was tapped: the page or file is renamed.
     */
    @Override
    public void onRenameClicked(View view) {
        renamePage();
    }

    /**
     * Sends the current page, or its whole file, out of the app.
     */
    @Override
    public void onExportClicked(View view) {
        shareCurrentPage();
    }

    /**
     * Copies the current page, or its whole file, into a binder the user picks.
     */
    @Override
    public void onPlaybackClicked(View view) {
        openCopyPageSelector();
    }

    private void renamePage() {
        if (sdkModel != null) {
            // Both groups and plain pages are renamed. A plain page is looked up in its owning
            // record.
            PageItem currentPage = getCurrentPage();
            if (currentPage != null) {
                PageGroupItem pageGroup;
                boolean isSourceFile = false;
                if (currentPage instanceof PageGroupItem) {
                    pageGroup = (PageGroupItem) currentPage;
                    isSourceFile = true;
                } else {
                    pageGroup = sdkModel.findRecordByHandle(currentPage);
                }
                String type = null;
                if (pageGroup != null) {
                    String typeStr = sdkModel.describeRecord(pageGroup);
                    // A file uses its group key as the suffix, and a page its own label. The title
                    // is describeRecord's text followed by it, so "X" and "Y" give "XY".
                    String suffix = isSourceFile ? pageGroup.getPageGroupKey() :  currentPage.getPageLabel();
                    type = typeStr + suffix;
                }
                View view = getHostActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit,
                        null);
                EditText editText = (EditText) view.findViewById(R.id.editText);
                editText.setText(getPageTitle(currentPage));
                AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
                // With no record or an empty combined text, the title falls back to Rename File
                // for a file or Title for a page.
                builder.setTitle(TextUtils.isEmpty(type) ? isSourceFile ? BinderApplicationDelegate.getString(R.string.Rename_File) : BinderApplicationDelegate.getString(R.string.Title) : type);
                builder.setView(view);
                // The Done button hands the text field, the owning record and the page to
                // ChangeNameClickListener; cancel only hides the keyboard.
                builder.setPositiveButton(R.string.Done, new ChangeNameClickListener(this, editText, pageGroup, currentPage));
                builder.setNegativeButton(android.R.string.cancel, new DismissKeyboardClickListener(this, editText));
                Dialog dialog = builder.create();
                // The keyboard is requested as soon as the dialog shows, so the field can be
                // edited at once.
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();
            }
        }
    }

    @Override
    public void onMoreClicked(View view) {
        setMenuVisible(false);
        final PageItem page = getCurrentPage();
        if (null == page) {
            return;
        }

        ArrayList<ActionItem> actionInfos = new ArrayList<ActionItem>();

        // Check if can modify pages.
        boolean canEdit = canEditPages();
        // Share comes first and only with edit rights. Copy is always offered.
        if (canEdit) {
            actionInfos.add(new ActionItem(ACTION_MORE_SHARE, R.string.Share));
        }
        actionInfos.add(new ActionItem(ACTION_MORE_COPY, R.string.Copy_to));
        final boolean isSource = page instanceof PageGroupItem;
        if (canEdit) {
            // Save to Album applies only to canvas pages and Rotate only to document pages, and
            // neither is offered for a whole file.
            if (!isSource) {
                if (PageUtils.isCanvasPage(page)) {
                    actionInfos.add(new ActionItem(ACTION_SAVE_TO_ALBUM, R.string.Save_to_Album));
                }
                if (BinderUtils.isDocumentPage(page)) {
                    actionInfos.add(new ActionItem(ACTION_MORE_ROTATE, R.string.Rotate_Page));
                }
            }
            PageFragment fragment = getPageFragment();
            // The View Original Image entry depends only on the primary fragment showing an image,
            // so it appears with or without edit rights.
            if (fragment != null && fragment.isImagePage()) {
                actionInfos.add(new ActionItem(ACTION_MORE_REFRESH, R.string.View_Original_Image));
            }

            actionInfos.add(new ActionItem(ACTION_MORE_ADD_TODO, R.string.Add_a_To_Do));
            actionInfos.add(new ActionItem(ACTION_MORE_RENAME, R.string.Rename_File));
            actionInfos.add(new ActionItem(ACTION_MORE_DELETE, R.string.Delete_File));

        } else {
            PageFragment fragment = getPageFragment();
            if (fragment != null && fragment.isImagePage()) {
                actionInfos.add(new ActionItem(ACTION_MORE_REFRESH, R.string.View_Original_Image));
            }
        }

        // Tablets get a PopupMenu anchored at the tapped view, with each action id as the item id.
        // Phones get an action sheet. Both are handed listener objects built with this fragment.
        if (AndroidUtils.isTablet(BinderApplicationDelegate.getContext())) {
            PopupMenu menu = new PopupMenu(getHostActivity(), view);
            for (int i = 0; i < actionInfos.size(); i++) {
                ActionItem item = actionInfos.get(i);
                menu.getMenu().add(0, item.getActionId(), 0, item.getTitleResId());
            }
            menu.setOnMenuItemClickListener(new MenuItemClickListener(this));
            menu.setOnDismissListener(new PopupMenuDismissListener(this));
            menu.show();
        } else {
            ActionSheet.Builder towFragmentMenu = ActionSheet.createBuilder(getHostActivity(), getFragmentManager());
            towFragmentMenu.setCancelButtonTitle(BinderApplicationDelegate.getString(R.string.Cancel));
            towFragmentMenu.setCancelableOnTouchOutside(true);
            towFragmentMenu.setListener(new ToolMenuActionListener(this));
            towFragmentMenu.setActionItems(actionInfos);
            towFragmentMenu.show();
        }
    }

    private void handleMoreAction(int which) {
        switch (which) {
            case ACTION_MORE_ADD_TODO:
                addTodo();
                break;
            case ACTION_MORE_SHARE:
                shareCurrentPage();
                break;
            case ACTION_MORE_COPY: {
                PageItem page = getCurrentPage();
                boolean isFile = page instanceof PageGroupItem;
                // A plain page whose file holds more than one page asks whether to copy the page
                // or the whole file. The inner break leaves the switch. Example: a three-page file
                // shows the options, and a one-page file goes straight to the selector.
                if (!isFile && sdkModel != null) {
                    PageGroupItem pageGroup = sdkModel.findRecordByHandle(page);
                    if (pageGroup != null) {
                        List<PageItem> pages = sdkModel.listHandlesFor(pageGroup);
                        if (pages != null && pages.size() > 1) {
                            showCopyOptions();
                            break;
                        }
                    }
                }
                openCopyPageSelector();
            }
            break;
            case ACTION_SAVE_TO_ALBUM:
                saveToAlbum();
                break;
            case ACTION_MORE_ROTATE:
                rotatePage();
                break;
            case ACTION_MORE_REFRESH: {
                // The View Original Image entry is carried out by the primary fragment's
                // refreshPendingState.
                PageFragment pageFragment = getPageFragment();
                if (pageFragment != null) {
                    pageFragment.refreshPendingState();
                }
            }
            break;
            case BasePageViewFragment.ACTION_MORE_DELETE:
                confirmDeleteFile();
                break;
            case BasePageViewFragment.ACTION_MORE_RENAME:
                renamePage();
                break;
            default:
                break;
        }
    }

    private void addTodo() {
        final PageItem page = getCurrentPage();
        if (page != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
            builder.setTitle(R.string.Add_a_To_Do_item);
            View view = getHostActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit,
                    null);
            EditText editText = (EditText) view.findViewById(R.id.editText);
            builder.setView(view);
            // The typed text goes with the page to RenameDialogClickListener. Per renamePage's doc
            // below, that text is the binder that receives the to-do.
            builder.setPositiveButton(R.string.Done, new RenameDialogClickListener(this, editText, page));
            builder.setNegativeButton(android.R.string.cancel, new HideKeyboardClickListener(this, editText));
            Dialog dialog = builder.create();
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
        }
    }

    private void addFileToTodo(PageGroupItem file, String name) {
        // name is a binder name. An empty name, an unknown binder or no task manager adds nothing
        // and shows no toast.
        if (sdkModel != null && file != null && !TextUtils.isEmpty(name)) {
            BoardItem binderState = sdkModel.getBinderByName(name);
            if (binderState != null) {
                BaseTodoManager todoManager = sdkModel.fetchTask(binderState, (TodoListener) null);
                if (todoManager != null) {
                    todoManager.addTodoFiles(Arrays.asList(file));
                    UiUtils.showLongToast(getHostActivity(), R.string.New_To_Do_added);
                }
            }
        }
    }

    /**
     * Same lookup as addFileToTodo, but the single page is added with addTodos.
     */
    private void addPageToTodo(PageItem page, String name) {
        if (sdkModel != null && page != null && !TextUtils.isEmpty(name)) {
            BoardItem binderState = sdkModel.getBinderByName(name);
            if (binderState != null) {
                BaseTodoManager todoManager = sdkModel.fetchTask(binderState, (TodoListener) null);
                if (todoManager != null) {
                    todoManager.addTodos(Arrays.asList(page));
                    UiUtils.showLongToast(getHostActivity(), R.string.New_To_Do_added);
                }
            }
        }
    }

    private void showCopyOptions() {
        setMenuVisible(false);
        ArrayList<ActionItem> sourceActions = new ArrayList<ActionItem>();
        sourceActions.add(new ActionItem(BasePageViewFragment.ACTION_COPY_CURRENT_PAGE, R.string.Current_Page));
        sourceActions.add(new ActionItem(BasePageViewFragment.ACTION_COPY_WHOLE_FILE, R.string.Whole_File));
        // On tablets the same two choices come from an id-to-string map. ItemSelectClickListener
        // receives the adapter and reads the pick from it.
        if (AndroidUtils.isTablet(BinderApplicationDelegate.getContext())) {
            // Show the action dialog for a tablet
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getHostActivity());
            alertDialogBuilder.setTitle(R.string.Copy_to);
            SparseIntArray actions = new SparseIntArray();
            actions.put(ACTION_COPY_CURRENT_PAGE, R.string.Current_Page);
            actions.put(ACTION_COPY_WHOLE_FILE, R.string.Whole_File);
            ArrayAdapter<String> contentAdapter = AndroidUtils.createStringAdapter(getHostActivity(), actions);
            alertDialogBuilder.setAdapter(contentAdapter, new ItemSelectClickListener(this, contentAdapter));
            alertDialogBuilder.setNegativeButton(R.string.Cancel, new DismissDialogClickListener(this));
            AlertDialog dialog = alertDialogBuilder.show();
            // Dismissing the dialog goes to MenuDismissListener, whichever way it closes.
            dialog.setOnDismissListener(new MenuDismissListener(this));
        } else {
            ActionSheet.Builder towFragmentMenu = ActionSheet.createBuilder(getHostActivity(), getFragmentManager());
            towFragmentMenu.setCancelButtonTitle(BinderApplicationDelegate.getString(R.string.Cancel));
            towFragmentMenu.setCancelableOnTouchOutside(true);
            towFragmentMenu.setListener(new ItemMenuActionListener(this));
            towFragmentMenu.setActionItems(sourceActions);
            towFragmentMenu.show();
        }
    }

    private void handleCopyOption(int which) {
        switch (which) {
            case ACTION_COPY_CURRENT_PAGE:
                openCopyPageSelector();
                break;
            case ACTION_COPY_WHOLE_FILE: {
                PageItem page = getCurrentPage();
                if (sdkModel != null && page != null) {
                    // The owning record of a plain page is copied whole. copyFileToBinder ignores
                    // a null record.
                    PageGroupItem pageGroup = sdkModel.findRecordByHandle(page);
                    copyFileToBinder(pageGroup);
                }
            }
            break;
            default:
                break;
        }
    }

    public void takePhoto() {
        // The lock stays until onTakePhoto undoes it; request 3 goes to the camera helper.
        AndroidUtils.lockOrientation(true, getHostActivity());
        CameraUtils.takePhoto(this, 3);
    }

    public void recordVideo() {
        // Locked like takePhoto; onTakeVideo unlocks it. Request 6 goes to the helper.
        AndroidUtils.lockOrientation(true, getHostActivity());
        CameraUtils.recordVideo(getHostActivity(), this, 6);
    }

    public void pickMultipleImages() {
        MediaUtil.pickImageMulti(getHostActivity(), this, 7);
    }

    public void pickVideo() {
        MediaUtil.pickVideo(this, 5);
    }

    public void createWebNote() {
        // No page is passed, so the editor starts empty and its result comes back to case 102 as a
        // new note.
        WEditorFragment.launchCreate(getHostActivity(), this, 102, null);
    }

    /**
     * Opening the browser sets uploadingFromDesktops, as its upload arrives before it returns with request 103; a
     * cancelled return clears it.
     */
    public void openFileBrowser() {
        if (sdkModel != null) {
            BoardState binderState = sdkModel.getBoardState();
            if (binderState != null) {
                DesktopManager.setSession(binderState);
                uploadingFromDesktops = true;
                UiUtils.startFragmentForResult(getHostActivity(), this, 103, MXFileBrowserActivity.class, DesktopListFragment.class.getName(), null);
            }
        }
    }

    public void openLocalBrowser() {
        // Only the caller identity goes along; the browser gets no session.
        Bundle args = new Bundle();
        args.putString("REQUEST_FROM", getRequestFrom());
        UiUtils.startStackActivity(getHostActivity(), MXStackActivity.class, LocalFileBrowserFragment.class.getName(), args);
    }

    public void openDropboxBrowser() {
        Bundle args = new Bundle();
        args.putString("downloads", BinderApplicationDelegate.getBinderDataPath());
        args.putString("REQUEST_FROM", getRequestFrom());
        args.putBoolean("flattened", isFlattened());
        // The cloud provider is selected before either screen opens. A logged-in user goes
        // straight to the file list, and otherwise the provider's own fragment opens.
        CloudProviderManager.getInstance().setProvider(DropboxManager.getInstance());
        if (DropboxManager.getInstance().isLoggedIn()) {
            UiUtils.startStackActivity(getHostActivity(), MXFileBrowserActivity.class, CloudFileListFragment.class.getName(), args);
        } else {
            UiUtils.startStackActivity(getHostActivity(), MXFileBrowserActivity.class, DropboxFragment.class.getName(), args);
        }
    }

    public void openWebClip() {
        // The session may be null here; WebClipFragment receives it unchecked.
        WebClipFragment.open(sdkModel, null);
    }

    public void onTitleBarShown() {
    }

    public void onTitleBarHidden() {
    }

    public void openBinderPicker() {
        if (sdkModel != null) {
            if (sdkModel != null) {
                SessionState.getInstance().setCurrentBinder(sdkModel.getBoardState());
            }
            // The pending binder is cleared, so the picker starts with only the current binder
            // set.
            SessionState.getInstance().setPendingBinder((BoardState) null);
            Bundle bundle = new Bundle();
            bundle.putString("sourceBoardId", sdkModel.getLabel());
            bundle.putString("@pageview_activity@", "AbsPageViewActivity");
            bundle.putBoolean("show_files", true);
            bundle.putBoolean("show_create_binder", false);
            bundle.putBoolean("show_current_binder", false);
            // The picker opens with request 104 and hides the current binder and binder creation,
            // while showing files.
            UiUtils.startFragmentForResult(getHostActivity(), this, 104, MXStackActivity.class, SelectBinderFragment.class.getName(), bundle);
        }
    }

    private void setAnnotating(boolean annotating) {
        this.annotating = annotating;
        // Orientation is locked for as long as annotation runs, and unlocked when it stops.
        if (annotating) {
            AndroidUtils.lockOrientation(true, getHostActivity());
        } else {
            AndroidUtils.lockOrientation(false, getHostActivity());
        }
        EditorState.getInstance().setAnnotating(annotating);
        // Only the primary page fragment is told; the pager's other fragments are not changed
        // here.
        if (pagesAdapter != null) {
            Fragment fragment = pagesAdapter.getPrimaryFragment();
            if (fragment instanceof PageFragment) {
                ((PageFragment) fragment).setAnnotating(annotating);
            }
        }
    }

    public void onSaveStateChanged(boolean canSave) {

    }

    @Override
    public void onShareClicked(View view) {
        // Pauses the primary page's view; a primary fragment that is not a PageFragment makes the
        // cast throw.
        if (pagesAdapter != null) {
            PageFragment pageFragment = (PageFragment) pagesAdapter.getPrimaryFragment();
            if (pageFragment != null) {
                pageFragment.pausePageView();
            }
        }
    }

    @Override
    public void onEditStart() {
        // Clears the tool and stops annotating. When annotation was launched by its SDK caller,
        // token 208 is posted and the host closes. isBackBlocked and an unchecked view toggle both
        // come here.
        EditorState.getInstance().setAnnotationType(AnnotationType.None);
        setAnnotating(false);
        if (isCalledFromAnnotationSdk()) {
            BusHolder.getInstance().post(new Token(208));
            getHostActivity().finish();
        }
    }

    @Override
    public void onEditEnd() {
        // canRecord is true only when the primary page is a web page, and then that page's editor
        // opens.
        if (canRecord()) {
            editCurrentWebPage((View) null);
        }
    }

    @Override
    public boolean canRecord() {
        boolean exitNow = false;
        if (pagesAdapter == null) {
            LOG.error(TAG + ": isPageWebNote(), mPagesViewPagerAdapter is null");
        } else {
            PageFragment fragment = (PageFragment) pagesAdapter.getPrimaryFragment();
            if (fragment == null) {
                LOG.error(TAG + ": isPageWebNote(), the primary fragment is null");
            } else {
                // Only PAGE_TYPE_WEB yields true. A missing adapter or primary fragment logs an
                // error and yields false.
                PageItem page = fragment.getBoardPage();
                if (page != null) {
                    if (page.getPageType() == BinderTypes.PageType.PAGE_TYPE_WEB) {
                        exitNow = true;
                    }
                }
            }
        }
        return exitNow;
    }

    public void onToolsClicked(View view) {

    }

    public void onColorsClicked(View view) {

    }

    @Override
    public void onUndoClicked(View view) {
        // Undo and redo go through a shared singleton hub, not through the primary page fragment.
        UndoRedoStateHub.getInstance().undo();
    }

    @Override
    public void onRedoClicked(View view) {
        UndoRedoStateHub.getInstance().redo();
    }

    @Override
    public void onSelectClicked(View view) {
    }

    @Override
    public void onCloseClicked(View view) {
    }

    @Override
    public void onViewToggled(final View view, final boolean isChecked) {
        // Checked selects the tool named by the view's id and shows the page view. Unchecked
        // leaves annotating through onEditStart and hides it.
        if (isChecked) {
            onPageIndexChanged(view.getId());
            showPrimaryPageView();
        } else {
            onEditStart();
            hidePrimaryPageView();
        }
    }

    /**
     * index is a view id, not a position. Nothing changes without enabled tools. An unknown id
     * keeps the previous tool but still turns annotating on. The signature, speech bubble and text
     * tools open their editors (the signature screen, the bubble editor, the bubble and tag picker).
     */
    @Override
    public void onPageIndexChanged(int index) {
        if (AnnotationToolsManager.getInstance().hasEnabledTools()) {
            if (index == R.id.annotation_highlight) {
                EditorState.getInstance().setAnnotationType(AnnotationType.Highlight);
            } else if (index == R.id.annotation_bubble) {
                EditorState.getInstance().setAnnotationType(AnnotationType.AudioBubble);
                UiUtils.startStackActivity(getHostActivity(), MXStackActivity.class, BubbleEditFragment.class, null);
            } else if (index == R.id.annotation_signature) {
                EditorState.getInstance().setAnnotationType(AnnotationType.Signature);
                UiUtils.startStackActivity(getHostActivity(), MXStackActivity.class, SignatureFragment.class, null);
            } else if (index == R.id.annotation_picture) {
                // The host must be a BaseActivity; any other host makes this cast throw.
                EditorState.getInstance().setAnnotationType(AnnotationType.Image);
                ((com.belrazo.binder.activity.BaseActivity) getHostActivity()).showInfo();
            } else if (index == R.id.annotation_arrow) {
                EditorState.getInstance().setAnnotationType(AnnotationType.ArrowLine);
            } else if (index == R.id.annotation_line) {
                EditorState.getInstance().setAnnotationType(AnnotationType.Line);
            } else if (index == R.id.annotation_oval) {
                EditorState.getInstance().setAnnotationType(AnnotationType.Ellipse);
            } else if (index == R.id.annotation_rectangle) {
                EditorState.getInstance().setAnnotationType(AnnotationType.Rect);
            } else if (index == R.id.annotation_selecttool) {
                EditorState.getInstance().setAnnotationType(AnnotationType.Select);
            } else if (index == R.id.annotation_eraser) {
                EditorState.getInstance().setAnnotationType(AnnotationType.Eraser);
            } else if (index == R.id.annotation_text) {
                EditorState.getInstance().setAnnotationType(AnnotationType.Text);
                UiUtils.startStackActivity(getHostActivity(), MXStackActivity.class, BubbleSelectFragment.class, null);
            } else if (index == R.id.annotation_draw) {
                EditorState.getInstance().setAnnotationType(AnnotationType.Points);
            } else if (index == R.id.page_detail_laser_point) {
                EditorState.getInstance().setAnnotationType(AnnotationType.LaserPointer);
            }
            setAnnotating(true);
        }
    }

    /**
     * Ints.indexOf returns -1 for a color missing from COLORS, and that -1 is passed on. Example:
     * the third entry of COLORS gives 2.
     */
    @Override
    public void onAnnotationColorChanged(int color) {
        // The panel hands the picked color; EditorState takes its position in the picker's colors.
        EditorState.getInstance().setColor(com.google.common.primitives.Ints.indexOf(EditorState.COLORS, color));
    }

    @Override
    public void onPageRangeChanged(int start, int end) {
        // Only the upper end is used as the stroke width: (3, 8) sets width 8.
        EditorState.getInstance().setStrokeWidth(end);
    }

    public void onFocusDone(View view) {

    }

    @Override
    public void onCommentEdited(CommentResource comment, String newText) {
        // Edits are applied only when the new text is non-empty and differs from the comment's
        // text.
        if (comment != null) {
            if (!TextUtils.isEmpty(newText) && !TextUtils.equals(comment.getText(), newText)) {
                PageFragment fragment = getPageFragment();
                if (fragment != null) {
                    BasePage page = fragment.getPage();
                    if (page != null) {
                        page.updateComment(comment, newText);
                    }
                }
            }
        }
    }

    @Override
    public void onSendComment(String content) {
        // Unlike edits, a new comment is sent without an empty-text check. It gets null and 0L for
        // its remaining arguments.
        PageFragment fragment = getPageFragment();
        if (fragment != null) {
            BasePage page = fragment.getPage();
            if (page != null) {
                page.createComment(content, null, 0L);
            }
        }
    }

    @Override
    public void onCloseRequested() {
        closeComments();
    }

    @Override
    public void onDeleteComment(CommentResource comment) {
        PageFragment fragment = getPageFragment();
        if (fragment != null) {
            BasePage page = fragment.getPage();
            if (page != null) {
                page.deleteComment(comment);
            }
        }
    }

    @Override
    public boolean isInputEnabled() {
        // Comment input follows the same edit rights that decide the more menu.
        return canEditPages();
    }

    /**
     * The view argument is ignored; onEditEnd passes null.
     */
    public void editCurrentWebPage(View view) {
        PageFragment fragment = getPageFragment();
        if (fragment != null) {
            BasePage page = fragment.getPage();
            if (page != null) {
                openWebPageEditor(page);
            }
        }
    }

    private void openCopyPageSelector() {
        PageItem page = getCurrentPage();
        if (sdkModel != null && page != null) {
            // A whole file takes the file copy path. A single page is placed in the selection
            // manager with the current binder as previous target and this session as repository.
            if (page instanceof PageGroupItem) {
                copyFileToBinder((PageGroupItem) page);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("sourceBoardId", sdkModel.getLabel());
                bundle.putBoolean("only_show_folders", true);
                // No pending key is set for a single-page copy, so the viewer does not move to the
                // copy.
                FileSelectionManager.getInstance().setSelectedPages(Arrays.asList(page));
                bundle.putString("action_type", "action_copy_pages");
                FileSelectionManager.getInstance().setPreviousTarget(BinderManager.getInstance().getCurrentBinder());
                FileSelectionManager.getInstance().setRepository(sdkModel);
                UiUtils.startStackActivity(getHostActivity(), MXStackActivity.class, SelectBinderFragment.class.getName(), bundle);
            }
        }
    }

    private void copyFileToBinder(PageGroupItem pageGroup) {
        if (pageGroup != null) {
            // Both the item and the pending key are set before the picker opens, so
            // onEntryOutOfDate can replay the item and navigate. sdkModel must be non-null; both
            // callers check it.
            pendingCopyItem = pageGroup;
            Bundle bundle = new Bundle();
            bundle.putString("sourceBoardId", sdkModel.getLabel());
            bundle.putBoolean("only_show_folders", true);
            setPendingPageKey(pageGroup.getPageGroupName());
            FileSelectionManager.getInstance().setSelectedFiles(Arrays.asList(pageGroup));
            bundle.putString("action_type", "action_copy");
            FileSelectionManager.getInstance().setPreviousTarget(BinderManager.getInstance().getCurrentBinder());
            FileSelectionManager.getInstance().setRepository(sdkModel);
            UiUtils.startStackActivity(getHostActivity(), MXStackActivity.class, SelectBinderFragment.class.getName(), bundle);
        }
    }


    public void shareCurrentPage() {
        PageItem page = getCurrentPage();
        // A null current page reaches sharePage, which ignores it.
        if (page instanceof PageGroupItem) {
            PageGroupItem pageGroupItem = (PageGroupItem) page;
            shareFile(pageGroupItem);
        } else {
            sharePage(page);
        }
    }

    private void saveToAlbum() {
        // The shared helper is reset, then given the session, activity and current page before
        // saveToAlbum, since it holds no state of its own for this call.
        PageShareHelper.getInstance().reset();
        PageShareHelper.getInstance().setRepository(sdkModel);
        PageShareHelper.getInstance().setActivity(getHostActivity());
        PageShareHelper.getInstance().setPage(getCurrentPage());
        PageShareHelper.getInstance().saveToAlbum();
    }

    private void shareFile(PageGroupItem pageGroup) {
        PageShareHelper.getInstance().reset();
        // Sharing needs ErrorHelper.isEnabled for the host, a file and a session.
        if (ErrorHelper.isEnabled(getHostActivity()) && pageGroup != null && sdkModel != null) {
            BoardPage boardPage = pageGroup.createGroupView();
            if (boardPage != null) {
                int errorCode = sdkModel.addEntry(boardPage);
                // The 10103 and 10002 codes show the link-not-ready message. Any other code shows
                // the loading HUD, which onBoardPageResult dismisses.
                if (!shouldShowShareError(getHostActivity(), errorCode)) {
                    String text = getLocalizedString(R.string.Public_share_link_is_not_ready_yet_please_try_later);
                    super.showMessage(R.string.Request_Failed, text);
                } else {
                    String text = getLocalizedString(R.string.Loading);
                    ProgressHud.showMessage(getHostActivity(), text);
                }
                // The helper receives the file after the request is sent, unlike sharePage, which
                // fills it before.
                PageShareHelper.getInstance().setPageGroup(pageGroup);
                PageShareHelper.getInstance().setActivity(getHostActivity());
                PageShareHelper.getInstance().setRepository(sdkModel);
            }
        }
    }

    private void sharePage(PageItem page) {
        PageShareHelper.getInstance().reset();
        if (ErrorHelper.isEnabled(getHostActivity()) && page != null && sdkModel != null) {
            List<PageItem> children = new ArrayList<>();
            children.add(page);
            PageShareHelper.getInstance().setPage(page);
            PageShareHelper.getInstance().setActivity(getHostActivity());
            PageShareHelper.getInstance().setRepository(sdkModel);
            int errorCode;
            // The single page goes in as a one-element list. The returned code is judged as in
            // shareFile.
            errorCode = sdkModel.removeHandles(children);
            if (!shouldShowShareError(getHostActivity(), errorCode)) {
                String text = getLocalizedString(R.string.Public_share_link_is_not_ready_yet_please_try_later);
                super.showMessage(R.string.Request_Failed, text);
            } else {
                String text = getLocalizedString(R.string.Loading);
                ProgressHud.showMessage(getHostActivity(), text);
            }
        }

    }

    @Override
    public void onPageAdded(BasePage page, CommentResource comment) {
        // The comment list is refreshed for any page, but the pending count only when the change
        // belongs to the page getCurrentPage reports.
        if (commentFragment != null) {
            commentFragment.setItems(page);
        }
        PageItem curPage = getCurrentPage();
        if (page != null && page.isSamePage(curPage)) {
            updatePendingCount(curPage);
        }
    }

    @Override
    public void onPageRemoved(BasePage page, CommentResource comment) {
        if (commentFragment != null) {
            commentFragment.removeItems(page);
        }
    }

    @Override
    public void onPageChanged(BasePage page, CommentResource comment) {
        if (commentFragment != null) {
            commentFragment.setItems(page);
        }
        PageItem curPage = getCurrentPage();
        if (page != null && page.isSamePage(curPage)) {
            updatePendingCount(curPage);
        }
    }

    private boolean shouldShowShareError(Activity activity, int errorCode) {
        // The activity is not used. Every code except 10103 and 10002 returns true; for example 0
        // leads to the loading HUD.
        return errorCode != 10103 && errorCode != 10002;
    }

    /**
     * The copy-option ids (6, 7) differ from the more-menu ids (0 to 5, 8, 9), so one listener's
     * id can never be read as the other menu's action.
     */
    private static final int ACTION_COPY_CURRENT_PAGE = 6;
    private static final int ACTION_COPY_WHOLE_FILE = 7;
    private static final int ACTION_SAVE_TO_ALBUM = 3;
    private static final int ACTION_MORE_DELETE = 4;
    private static final int ACTION_MORE_RENAME = 5;
    private static final int ACTION_MORE_SHARE = 0;
    private static final int ACTION_MORE_COPY = 1;
    private static final int ACTION_MORE_ROTATE = 2;
    private static final int ACTION_MORE_ADD_TODO = 9;
    private static final int ACTION_MORE_REFRESH = 8;

    /**
     * Parent node whose handles loadPageList lists.
     */
    protected abstract PageNode getPage();

    protected abstract void refreshPages();

    /**
     * Token 217 supplies the flag.
     */
    protected abstract void setAnnotationEnabled(boolean enabled);

    public boolean hasPages() {
        return pages != null && !pages.isEmpty();
    }

    public PageItem getPageAt(int index) {
        // Example: with three pages, index 3 or -1 gives null.
        if (hasPages() && index >= 0 && index < pages.size()) {
            return pages.get(index);
        }
        return null;
    }

    public int indexOfPage(PageItem page) {
        if (!hasPages()) {
            return -1;
        }
        // Matches with equals, not isSamePage, and gives -1 when the page is missing or there are
        // no pages.
        return pages.indexOf(page);
    }

    public int indexOfSamePage(PageItem page) {
        if (hasPages()) {
            for (int i = 0; i < pages.size(); i++) {
                PageItem tmp = pages.get(i);
                // The identity test runs first, so a null page matches a null entry. Then
                // isSamePage lets a different object for the same page match, as in
                // selectInitialPage.
                if (tmp == page) {
                    return i;
                }
                if (tmp != null && tmp.isSamePage(page)) {
                    return i;
                }
            }
        }
        return -1;
    }

    protected List<PageItem> loadPageList() {
        List<PageItem> allPages;
        List<PageItem> result = null;
        // Never returns null: without a session the list is empty.
        if (sdkModel == null) {
            result = new ArrayList<PageItem>();
        } else {
            allPages = sdkModel.listHandlesIn(getPage());
            result = new ArrayList<PageItem>();
            if (allPages != null) {
                for (PageItem curPage : allPages) {
                    // Null handles are skipped, so the list never holds null.
                    if (curPage != null) {
                        if (curPage instanceof PageGroupItem) {
                            PageGroupItem curGroup = (PageGroupItem) curPage;
                            // An overlay group is replaced by the handle its page uid names and
                            // dropped when that lookup fails. Other groups stay as they are.
                            // Example: [P, overlay G naming Q, group H] gives [P, Q, H].
                            if (curGroup.isGroupOverlay()) {
                                PageItem overlayPage = sdkModel.getHandleByName(curGroup.getPageUid());
                                if (overlayPage != null) {
                                    result.add(overlayPage);
                                }
                            } else {
                                result.add(curGroup);
                            }
                        } else {
                            result.add(curPage);
                        }
                    }
                }
            }
        }
        return result;
    }

    protected void clearPendingPageNames() {
        if (pendingPageNames != null) {
            pendingPageNames.clear();
        }
    }

    protected void addPendingPageName(String pageName) {
        // Empty names are ignored and duplicates are added once.
        if (TextUtils.isEmpty(pageName) || pendingPageNames == null) {
            return;
        }
        if (!pendingPageNames.contains(pageName)) {
            pendingPageNames.add(pageName);
        }
    }

    /**
     * The title falls back from the group key to the owning record's group key, then the page
     * label, then the group key of the file its note names, and finally the "Page" string with the
     * 1-based index of the page in the list. For example, index 0 gives 1. A null page or session gives null.
     */
    protected String getPageTitle(PageItem page) {
        String title = null;
        if (page == null || sdkModel == null) {
            return title;
        }
        // A file uses its group key even when it is empty; the fallbacks apply only to plain
        // pages.
        if (page instanceof PageGroupItem) {
            PageGroupItem item = (PageGroupItem) page;
            title = item.getPageGroupKey();
        } else {
            PageGroupItem pageGroupItem = sdkModel.findRecordByHandle(page);
            if (pageGroupItem != null) {
                title = pageGroupItem.getPageGroupKey();
            }
            if (TextUtils.isEmpty(title)) {
                title = page.getPageLabel();
            }
            if (TextUtils.isEmpty(title)) {
                String pageUid = page.getPageNote();
                if (!TextUtils.isEmpty(pageUid)) {
                    title = sdkModel.getLabelFor(pageUid);
                } else {
                    int index = sdkModel.indexOfPage(page.getPageUid());
                    if (index != -1) {
                        // The session's index is 0-based, so index 0 yields the Page string
                        // formatted with 1.
                        title = BinderApplicationDelegate.getFormattedString(R.string.Page, index + 1);
                    }
                }
            }
        }
        return title;
    }

    private void confirmDeleteFile() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
        builder.setTitle(R.string.Confirm);
        builder.setMessage(R.string.Do_you_want_to_delete_the_file);
        // Only ConfirmClickListener, the positive button, deletes the file.
        builder.setPositiveButton(R.string.Delete, new ConfirmClickListener(this));
        builder.setNegativeButton(R.string.Cancel, new DismissClickListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The session is kept as given; unlike setSdkModel nothing is resolved, so it may be null.
     */
    public void setBoardManager(BinderSession session) {
        this.sdkModel = session;
    }

    public void setHostListener(PageHostListener listener) {
        this.hostListener = listener;
    }

    public void setPageSwitchListener(PageSwitchListener listener) {
        this.pageSwitchListener = listener;
    }

    /**
     * True once onViewCreated has found the pager, until the fragment's view is gone.
     */
    protected boolean isViewReady() {
        return pager != null && getView() != null;
    }

    public void enableAnnotation(boolean enabled) {
        // Public entry to setAnnotating, so hosts change annotation mode with the same orientation
        // lock and editor updates.
        setAnnotating(enabled);
    }

    /**
     * Back first leaves annotating; only then may the host close.
     */
    public boolean isBackBlocked() {
        if (annotating) {
            onEditStart();
            return true;
        }
        return false;
    }

    /**
     * The countdown started by onRecordClicked has run out.
     */
    void onCountdownFinished() {
        // Package-visible, so the countdown timer can reach it. Recording itself is left to the
        // subclass hook.
        onStartRecording();
    }

    /**
     * Called when the record countdown ends; a screen that records notes starts recording here.
     */
    protected void onStartRecording() {
    }

    /**
     * True while the pager is between two pages (dragged or settling), when a snapshot of it would
     * catch neither page; the snapshot is then left to the moment the pager comes to rest.
     */
    protected boolean isRecordingActive() {
        return pager != null && pager.isScrolling();
    }

    /**
     * Ends the recording session that onRecordClicked began: the record callback hears
     * onRecordStop, and the orientation locked for the countdown is unlocked unless annotating
     * still holds it. A subclass releases its record panel here.
     */
    protected void endRecordingSession() {
        if (recordCallback != null) {
            recordCallback.onRecordStop();
        }
        if (!annotating) {
            AndroidUtils.lockOrientation(false, getHostActivity());
        }
    }

    /**
     * The viewer was shown or hidden. A subclass re-reads its current page here.
     */
    public void onVisibilityChanged(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Fragment hide and show map to onVisibilityChanged with the opposite flag.
        super.onHiddenChanged(hidden);
        onVisibilityChanged(!hidden);
    }

    /**
     * Brings the pager to the current page and updates the page's panel, title and counts as a
     * page change does. Nothing happens before the view exists.
     */
    protected void refreshViews() {
        if (isViewReady()) {
            selectInitialPage();
        }
    }

    /**
     * Static bridge that lets the menu listener classes reach private handleMoreAction for the
     * tapped action id.
     */
    static void handleMenuAction(BasePageViewFragment fragment, int action) {
        fragment.handleMoreAction(action);
    }

    /**
     * Static bridge from the copy-option listeners to private handleCopyOption.
     */
    static void handleItemAction(BasePageViewFragment fragment, int action) {
        fragment.handleCopyOption(action);
    }

    /**
     * The to-do dialog of addTodo: name is the binder the page or file goes to as a to-do.
     */
    static void renamePage(BasePageViewFragment fragment, PageItem page, String name) {
        fragment.addPageToTodo(page, name);
    }

    /**
     * Same as renamePage above, but the whole file becomes the to-do.
     */
    static void renamePageGroup(BasePageViewFragment fragment, PageGroupItem file, String name) {
        fragment.addFileToTodo(file, name);
    }

    public interface PageSwitchListener {
        void onPageChanged(PageItem page);

        /**
         * Called from onPageSwitched here with the annotating flag and false.
         */
        void onPageSwitched(PageItem page, boolean bUpdateUI, boolean bUpdateUICache);
    }

    /**
     * finishActivity follows onEntryClosed, dismissLoading then onLoadingFinished follow
     * onBoardLoaded, onBoardSyncChanged(true) follows onEntryUpToDate, and onSessionReady follows
     * onEntryLoaded.
     */
    public interface PageHostListener {
        void finishActivity();

        void onLoadingFinished();

        void onBoardSyncChanged(boolean isSynced);

        void dismissLoading();

        void onSessionReady();
    }

    /**
     * onPageCreated follows navigation to a newly created page. onPageSelected comes from both
     * onPageSelected and navigateToPage with different second arguments. onPagesEmpty fires when a
     * deletion leaves no pages.
     */
    public interface PageSelectionListener {
        void onPageCreated(PageItem pageItem);

        void onPageSelected(PageItem pageItem, boolean annotationShoudEnabled, boolean annotatable);

        void animateHeaderFooter(boolean visible);

        void onPagesEmpty();

        void toggleHeaderFooter();
    }

    /**
     * onRecordStart runs before the countdown in onRecordClicked, and onRecordStop runs in
     * endRecordingSession.
     */
    public interface RecordCallback {
        void onRecordStart();

        void onRecordStop();
    }

}
