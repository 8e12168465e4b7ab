package com.belrazo.binder.conversation;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.chat.ChatListAdapter;
import com.belrazo.binder.chat.ChatListViewAdapter;
import com.belrazo.binder.chat.RecordingManager;
import com.belrazo.binder.fragment.AddViewFragment;
import com.belrazo.binder.fragment.BaseFragment;
import com.belrazo.binder.member.InviteController;
import com.belrazo.binder.member.InviteeProfileFragment;
import com.belrazo.binder.member.SelectBinderForwardFragment;
import com.belrazo.binder.pageview.BasePageViewActivity;
import com.belrazo.binder.search.PinListFragment;
import com.belrazo.binder.search.SearchSessionHolder;
import com.belrazo.binder.util.ClipboardUtil;
import com.belrazo.binder.util.FragmentUtil;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.AutoMentionedTextView;
import com.belrazo.jhk.R;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The chat page of a conversation: the feed list, the text and voice input, and audio playback of
 * voice messages. The hosting conversation screen is its delegate and provides the chat session.
 */
public class ConversationFragment extends BaseFragment implements ChatListViewAdapter.ChatListener {

    private static final String TAG = ConversationFragment.class.getSimpleName();
    static Logger LOG = LoggerFactory.getLogger(ConversationFragment.class);

    /** The longest voice message, in seconds; ProgressHandler cancels recording there. */
    static final int MAX_RECORD_SECONDS = 60;

    ConversationHost delegate;

    ChatListView chatList;
    /** The message whose long-press menu is open (MessageContextMenuListener), and that menu's info. */
    com.belrazo.binder.chat.FeedItem menuRow;
    ContextMenu.ContextMenuInfo menuRowInfo;
    ChatListAdapter chatAdapter;
    ParticipantListAdapter mentionAdapter;
    SwipeRefreshLayout refreshLayout;

    EditText inputText;
    View sendButton;
    View voiceButton;
    CompoundButton toolbarToggle;
    TextView unreadBadge;
    private View toolbar;
    private CheckBox chatModeCheck;

    /**
     * 0: everyone may chat, 1: chat paused, 2: chat for editors; set from the view mode menu and the
     * Chat box, and paused or not from the binder's pause flag on each load (reloadFeeds).
     */
    int chatOption = 0;

    final Handler uiHandler = new ProgressHandler(this);
    MediaPlayer mediaPlayer;
    FeedItem playingFeed;
    ProgressBar playingProgressBar;
    TextView playingStatusView;
    private final LinkedList<FeedItem> audioPlayQueue = new LinkedList<FeedItem>();

    boolean recording;
    boolean needsRefresh;
    float playProgress;
    FeedItem recordingFeed;

    public void setDelegate(ConversationHost delegate) {
        this.delegate = delegate;
    }

    BinderSession getBinderSession() {
        return delegate == null ? null : delegate.getBoardModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_chat, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        chatList = (ChatListView) view.findViewById(R.id.chat_list);
        chatAdapter = new ChatListAdapter(getActivity());
        chatAdapter.setListener(this);
        chatList.setAdapter(chatAdapter);
        chatList.setOnScrollListener(new MessageListScrollListener(this));
        chatList.setOnCreateContextMenuListener(new MessageContextMenuListener(this));
        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                com.belrazo.binder.chat.FeedItem item = (com.belrazo.binder.chat.FeedItem) parent.getItemAtPosition(position);
                onAction(item != null && item.getType() == 2 ? ChatListViewAdapter.ChatAction.COMMENT : ChatListViewAdapter.ChatAction.PAGE, item, row, null);
            }
        });

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new RefreshListener(this));
        }

        unreadBadge = (TextView) view.findViewById(R.id.tv_unread_badge);
        if (unreadBadge != null) {
            unreadBadge.setOnClickListener(new ScrollToUnreadClickListener(this));
        }

        inputText = (EditText) view.findViewById(R.id.et_input);
        inputText.addTextChangedListener(new InputTextWatcher(this));
        inputText.setOnLongClickListener(new InputLongClickListener(this));
        if (inputText instanceof AutoMentionedTextView) {
            ((AutoMentionedTextView) inputText).setOnAutoMentionedListener(new MentionTextListener(this));
            mentionAdapter = new ParticipantListAdapter(getActivity(), new ArrayList<Member>());
            ((AutoMentionedTextView) inputText).setAdapter(mentionAdapter);
        }

        sendButton = view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new LoadMoreClickListener(this));

        voiceButton = view.findViewById(R.id.btn_voice);
        if (voiceButton != null) {
            voiceButton.setOnTouchListener(new RecordTouchListener(this));
        }

        toolbar = view.findViewById(R.id.layout_bottom);
        toolbarToggle = (CompoundButton) view.findViewById(R.id.btn_toolbar_toggle);
        if (toolbarToggle != null) {
            toolbarToggle.setOnClickListener(new ActionClickListener(this));
        }

        View textOrVoice = view.findViewById(R.id.btn_text_voice);
        if (textOrVoice != null) {
            textOrVoice.setOnClickListener(new SecondActionClickListener(this));
        }

        View viewMode = view.findViewById(R.id.btn_view_mode);
        if (viewMode != null) {
            viewMode.setOnClickListener(new ViewClickListener(this));
        }

        chatModeCheck = (CheckBox) view.findViewById(R.id.cb_chat_mode);
        if (chatModeCheck != null) {
            chatModeCheck.setOnClickListener(new CheckBoxClickListener(this, chatModeCheck));
        }

        // The add menu of the bar that "+" shows; "REQUEST_FROM" = "CHAT" adds at the binder's top
        // (AbsConversationFragment.onSelected). On restore the existing one gets the listener again.
        AddViewFragment addView = (AddViewFragment) FragmentUtil.findFragmentById(getChildFragmentManager(), R.id.add_page_container);
        if (addView == null) {
            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", "CHAT");
            addView = AddViewFragment.newInstance((AddViewFragment.AddViewListener) getParentFragment());
            FragmentUtil.addFragmentById(getChildFragmentManager(), addView, args, R.id.add_page_container);
        }
        addView.setListener((AddViewFragment.AddViewListener) getParentFragment());

        updateTextOrVoice();
        updateHint();
        reloadFeeds();
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadFeeds();
    }

    /**
     * Shows the conversation's feeds, oldest first, and scrolls to the newest; the binder's
     * members are what "@" offers in the input.
     */
    void reloadFeeds() {
        BinderSession session = getBinderSession();
        if (session == null || chatAdapter == null) {
            return;
        }
        List<FeedItem> feeds = session.getNodes();
        chatAdapter.setItems(feeds == null ? new ArrayList<FeedItem>() : new ArrayList<FeedItem>(feeds), 0);
        chatAdapter.notifyDataSetChanged();
        chatList.post(new ScrollToBottomRunnable(this));
        if (mentionAdapter != null) {
            mentionAdapter.setItems(session.getSummaries());
        }
        chatOption = session.isSyncing() ? 1 : chatOption == 1 ? 0 : chatOption;
        updateHint();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAudio();
        if (recording) {
            cancelRecording();
        }
    }

    @Override
    public void onDestroy() {
        uiHandler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Back closes the open toolbar first; otherwise the press is left to the host.
     */
    public boolean onBackPressed() {
        if (toolbarToggle != null && toolbarToggle.isChecked()) {
            toolbarToggle.performClick();
            return true;
        }
        return false;
    }

    /**
     * Text shared to the app is put into the input box, ready to be sent.
     */
    public void handleShareIntent() {
        if (getActivity() == null || inputText == null) {
            return;
        }
        Intent intent = getActivity().getIntent();
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) {
            return;
        }
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (!TextUtils.isEmpty(text)) {
            inputText.setText(text);
            inputText.setSelection(text.length());
            inputText.post(new FocusInputRunnable(this));
        }
    }

    // ---- chat rows ----------------------------------------------------------------------------

    /**
     * What a tap on a chat row asks for: play a voice message, open a page, file or comment, or
     * show the row's menu of actions; a to-do's row (its to-do the extra) opens the to-do's details, its activities line the
     * to-do's activities, a long press on it the list's menu for the row (MessageContextMenuListener).
     */
    @Override
    public void onAction(ChatListViewAdapter.ChatAction action, com.belrazo.binder.chat.FeedItem feedObject,
                         View sender, Object extra) {
        if (action == ChatListViewAdapter.ChatAction.ALL_PINNED_ITEMS) {
            showPinnedItems();
            return;
        }
        if (action == ChatListViewAdapter.ChatAction.TODO) {
            delegate.onChatItemAdded((com.belrazo.binder.board.BoardItem) extra);
            return;
        }
        if (action == ChatListViewAdapter.ChatAction.TODO_ACTIVITIES) {
            delegate.onChatItemUpdated((com.belrazo.binder.board.BoardItem) extra);
            return;
        }
        if (action == ChatListViewAdapter.ChatAction.TODO_LONG) {
            chatList.showContextMenuForChild(sender);
            return;
        }
        if (feedObject == null) {
            return;
        }
        switch (action) {
            case AUDIO:
                if (isAudioPlaying() && playingFeed == feedObject.getFeed()) {
                    stopAudio();
                } else {
                    playAudio(feedObject.getFeed(), playingProgressBar, playingStatusView);
                }
                break;
            case VIDEO:
            case PAGE:
            case NOTE:
            case COMMENT:
                if (feedObject.hasUnsupportedFile() && firstPage(feedObject.getFeed()) == null) {
                    previewFile(feedObject.getFeed(), null);
                } else {
                    navigateToDetail(feedObject);
                }
                break;
            case ANNOTATE:
                editText(feedObject.getFeed());
                break;
            case EDIT: // a note's pen: the note in its editor, as the page view's own edit opens it
                BasePageViewActivity.openWebDocEditor(getActivity(), feedObject.getFeed().getPageGroup(), firstPage(feedObject.getFeed()), false);
                break;
            case AVATAR:
                openContacts(feedObject.getFeed());
                break;
            case EXTRA:
                // Edit only on a message's text (sendFax); Play only on a voice message or a video (0, 15, 5), as their play buttons
                int type = feedObject.getType();
                int flags = (extra instanceof Integer ? (Integer) extra : ALL_ACTIONS) & ~(feedObject.getFeed().getComment() != null ? 0 : 1024)
                        & ~(type == 0 || type == 15 || type == 5 ? 0 : 0x4000);
                MessageActionMenu menu = new MessageActionMenu(sender);
                menu.setTarget(feedObject);
                menu.setListener(new ChatEventListener(this));
                menu.addItemsForFlags(flags);
                menu.show();
                break;
            default:
                break;
        }
    }

    /** Every action the row menu knows; the menu leaves out those the app's settings turn off. */
    private static final int ALL_ACTIONS = 0x7FFF;

    /** The pin row's "Pinned items": the binder's pins (PinListFragment), over the chat. */
    void showPinnedItems() {
        BinderSession session = getBinderSession();
        if (session == null || session.getBoardState() == null) {
            return;
        }
        SearchSessionHolder.getInstance().setSession(session);
        Bundle args = new Bundle();
        args.putString("board_id", session.getBoardState().getBoardUid());
        UiUtils.startStackActivity(getActivity(), MXStackActivity.class, PinListFragment.class.getName(), args);
    }

    @Override
    public BinderSession getBinder() {
        return getBinderSession();
    }

    /**
     * The row of the voice message being played or recorded hands over its progress bar and timer.
     */
    @Override
    public void bindAudioProgress(ProgressBar progressBar, TextView statusView, boolean forceStop) {
        playingProgressBar = progressBar;
        playingStatusView = statusView;
        if (progressBar != null) {
            progressBar.setTag(recording ? recordingFeed : playingFeed);
        }
        if (forceStop) {
            stopAudio();
        }
    }

    // ---- input --------------------------------------------------------------------------------

    void updateToolbar() {
        if (toolbar == null || toolbarToggle == null) {
            return;
        }
        toolbar.setVisibility(toolbarToggle.isChecked() ? View.VISIBLE : View.GONE);
        if (toolbarToggle.isChecked()) {
            hideKeyboard();
        }
    }

    /**
     * Shows the send button while there is text, and the voice button otherwise.
     */
    void updateTextOrVoice() {
        boolean hasText = inputText != null && inputText.getText().length() > 0;
        if (sendButton != null) {
            sendButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
        }
        if (voiceButton != null) {
            voiceButton.setVisibility(hasText ? View.GONE : View.VISIBLE);
        }
    }

    void updateHint() {
        if (inputText == null) {
            return;
        }
        boolean paused = chatOption == 1;
        inputText.setEnabled(!paused);
        inputText.setHint(paused ? R.string.Chat_paused : R.string.Type_a_message);
        if (chatModeCheck != null) {
            chatModeCheck.setChecked(!paused);
        }
    }

    void hideKeyboard() {
        if (inputText != null && getActivity() != null) {
            UiUtils.hideSoftKeyboard(getActivity(), inputText);
        }
    }

    /**
     * Hands the typed text to the host, which posts it to the conversation, and clears the box.
     */
    void sendMessage() {
        if (inputText == null || delegate == null) {
            return;
        }
        String text = inputText.getText().toString().trim();
        if (text.length() == 0) {
            return;
        }
        delegate.postMessage(text);
        inputText.setText("");
        chatList.post(new ScrollToBottomRunnable(this));
    }

    void switchToChatMode() {
        chatOption = 0;
        BinderSession session = getBinderSession();
        if (session != null) {
            session.setPaused(false);
        }
        updateHint();
    }

    void switchToNoneMode() {
        chatOption = 1;
        BinderSession session = getBinderSession();
        if (session != null) {
            session.setPaused(true);
        }
        updateHint();
    }

    /**
     * The view mode menu: everyone, paused, editors only. Ids are the chatOption values.
     */
    void showPopupMenu(View anchor) {
        PopupMenu menu = new PopupMenu(getActivity(), anchor);
        menu.getMenu().add(0, 0, 0, R.string.Everyone);
        menu.getMenu().add(0, 1, 1, R.string.Paused);
        menu.getMenu().add(0, 2, 2, R.string.Editors_only);
        menu.setOnMenuItemClickListener(new ViewModeMenuItemListener(this));
        menu.show();
    }

    void prepareContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        hideKeyboard();
        menu.clear();
    }

    /**
     * An item of a message's long-press menu (MessageContextMenuListener), handed on to the action
     * that the row's popup menu performs: 110 favorite, 111 pin, 101/105/108 delete, 103/107 copy
     * to, 104 to-do; 100 copies the text, 106 (a to-do's row) the to-do's name; 102 replies: the author's mention goes into the input.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // the menu of this chat list's message, also when the list redrew its rows while it was open
        if (item.getGroupId() != 1 || item.getMenuInfo() == null || item.getMenuInfo() != menuRowInfo) {
            return super.onContextItemSelected(item);
        }
        com.belrazo.binder.chat.FeedItem row = menuRow;
        int id = item.getItemId();
        if (id == 100 || id == 106) {
            ClipboardUtil.copyText(getActivity(), id == 106 ? row.getFeed().getTodo().getName()
                    : row.getFeed().getComment() == null ? null : row.getFeed().getComment().getText());
        } else if (id == 102) {
            inputText.setText("@" + com.belrazo.binder.util.BinderUtils.getActorName(row.getFeed()) + " ");
            inputText.setSelection(inputText.getText().length());
            inputText.post(new FocusInputRunnable(this));
        } else {
            new ChatEventListener(this).onItemSelected(id == 110 ? 8192 : id == 111 ? 4096 : id == 103 || id == 107 ? 2
                    : id == 104 ? 128 : id == 101 || id == 105 || id == 108 ? 4 : 0, row);
        }
        return true;
    }

    // ---- feed actions -------------------------------------------------------------------------

    void previewFile(FeedItem feed, Object pendingItem) {
        URI uri = feed.getFileUri();
        if (uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
        if (UiUtils.canResolveIntent(getActivity(), intent)) {
            startActivity(intent);
        }
    }

    void navigateToDetail(com.belrazo.binder.chat.FeedItem item) {
        FeedItem feed = item.getFeed();
        PageItem page = firstPage(feed);
        if (page != null) {
            BasePageViewActivity.openPageViewWithComment(getActivity(), feed.getPageGroup(), null, page);
        }
    }

    /** The feed's first page, as the feed carries it (its binder's copy where held). */
    private static PageItem firstPage(FeedItem feed) {
        List<PageItem> pages = feed == null ? null : feed.getPages();
        return pages == null || pages.isEmpty() ? null : pages.get(0);
    }

    void copyToBinder(FeedItem feed) {
        if (feed == null) {
            return;
        }
        BoardState board = feed.getPageGroup();
        Bundle bundle = new Bundle();
        if (board != null) {
            bundle.putString("sourceBoardId", board.getId());
        }
        bundle.putLong("feed_sequence", feed.getSequenceNumber());
        bundle.putBoolean("show_current_binder", false);
        UiUtils.startStackActivity(getActivity(), MXStackActivity.class, SelectBinderForwardFragment.class.getName(), bundle);
    }

    void deleteFeed(final FeedItem feed) {
        if (feed == null) {
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.Delete)
                .setPositiveButton(R.string.Delete, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        BinderSession session = getBinderSession();
                        if (session != null && feed.getTodo() != null) {
                            session.addBinder(feed.getTodo()); // a to-do's row: the to-do, as its details' Delete
                        } else if (session != null) {
                            session.setFeedEnabled(feed, false);
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /** The row menu's Annotation (ChatEventListener 8): the feed's page opened for annotating. */
    void editText(FeedItem feed) {
        PageItem page = firstPage(feed);
        if (page != null) {
            BasePageViewActivity.openPageViewWithAnnotation(getActivity(), feed.getPageGroup(), page, false);
        }
    }

    /** The row menu's Comments (16): the feed's page with its comments. */
    void recordQuestion(FeedItem feed) {
        PageItem page = firstPage(feed);
        if (page != null) {
            BasePageViewActivity.openPageViewWithComment(getActivity(), feed.getPageGroup(), null, page);
        }
    }

    /** The row menu's clip (32): the feed's page opened for recording. */
    void recordPage(FeedItem feed) {
        PageItem page = firstPage(feed);
        if (page != null) {
            BasePageViewActivity.openPageViewForRecording(getActivity(), feed.getPageGroup(), page);
        }
    }

    /** The row menu's Share (1): the message's text, or the file's link, handed to another app. */
    void share(com.belrazo.binder.chat.FeedItem item) {
        FeedItem feed = item.getFeed();
        String text = feed == null ? null : feed.getComment() != null && !TextUtils.isEmpty(feed.getComment().getText()) ? feed.getComment().getText() : link(feed);
        if (text != null) {
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(intent, getString(R.string.Share)));
        }
    }

    /**
     * Opens the profile of the feed's author (a tap on its avatar), handed over as the current member.
     */
    void openContacts(FeedItem feed) {
        if (feed == null || feed.getMember() == null) {
            return;
        }
        // as a meeting's member list shows a member's profile
        BinderModel.getInstance().setCurrentBoard(feed.getMember());
        Bundle args = new Bundle();
        args.putInt("invite_type", 7);
        args.putBoolean("editable", false);
        UiUtils.startStackActivity(getActivity(), MXStackActivity.class, InviteeProfileFragment.class.getName(), args);
    }

    /** The row menu's Meet (64): a meeting started at once, the feed's author invited by email. */
    void meet(FeedItem feed) {
        if (feed != null && feed.getMember() != null) {
            InviteController.startLiveMeet(getActivity(), java.util.Collections.singletonList(feed.getMember().getEmail()));
        }
    }

    /**
     * Asks for the to-do text; SubmitInputClickListener makes the to-do.
     */
    void addTodo(FeedItem feed) {
        if (feed == null) {
            return;
        }
        EditText input = new EditText(getActivity());
        input.setText(feed.getComment() == null ? null : feed.getComment().getText());
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.Add_a_To_Do)
                .setView(input)
                .setPositiveButton(R.string.Done, new SubmitInputClickListener(this, input, feed))
                .setNegativeButton(R.string.Cancel, new HideKeyboardClickListener(this, input))
                .show();
        input.requestFocus();
    }

    void addFeedToTodo(PageGroupItem item, String content) {
        BinderSession session = getBinderSession();
        if (session == null || item == null) {
            return;
        }
        session.renameRecord(item, content);
        session.addRecord(item);
    }

    void addTodoFromFeed(PageItem item, String content) {
        BinderSession session = getBinderSession();
        if (session == null) {
            return;
        }
        if (item == null) {
            // a text message: a to-do of the binder, as the to-do tab's Send makes it
            session.getBinderByName(content);
        } else {
            session.renameHandle(item, content);
        }
    }

    /** The row menu's Download (512): the feed's file, through the download manager. */
    void emailFile(com.belrazo.binder.chat.FeedItem item) {
        download(item.getFeed(), null);
    }

    /** The row menu's Save to Album (2048): the feed's picture, downloaded among the pictures that the gallery shows. */
    void emailNote(com.belrazo.binder.chat.FeedItem item) {
        download(item.getFeed(), android.os.Environment.DIRECTORY_PICTURES);
    }

    /** The feed's file as a link: its own resource (a voice message's), else the content of the file it is about. */
    private static String link(FeedItem feed) {
        URI uri = feed.getFileUri();
        com.belrazo.proto.BelrazoMessages.BoardInfo about = feed.getEntry() != null ? feed.getEntry().getBoard() : null;
        return uri != null ? uri.toString() : about != null && about.getFilesCount() > 0 && about.getFiles(0).hasContentUrl() ? about.getFiles(0).getContentUrl() : null;
    }

    private void download(FeedItem feed, String album) {
        String link = feed == null ? null : link(feed);
        if (link == null) {
            return;
        }
        String name = feed.getEntry().getBoard().getFilesCount() > 0 ? feed.getEntry().getBoard().getFiles(0).getName() : Uri.parse(link).getLastPathSegment();
        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(link)).setTitle(name);
        if (album != null) {
            request.setDestinationInExternalPublicDir(album, name);
            request.allowScanningByMediaScanner();
        }
        ((android.app.DownloadManager) getActivity().getSystemService(android.content.Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    /** The row menu's Edit (1024): the message's text put in the input to be edited. */
    void sendFax(FeedItem feed) {
        if (feed == null || feed.getComment() == null || inputText == null) {
            return;
        }
        inputText.setText(feed.getComment().getText());
        inputText.setSelection(inputText.getText().length());
        inputText.post(new FocusInputRunnable(this));
    }

    // ---- voice recording ----------------------------------------------------------------------

    void startRecording() {
        if (recording) {
            return;
        }
        hideKeyboard();
        RecordingManager.getInstance().createOutputFile();
        if (!RecordingManager.getInstance().startRecording()) {
            return;
        }
        recording = true;
        playProgress = 0f;
        uiHandler.sendEmptyMessage(0);
    }

    /**
     * Ends the recording and keeps it: the clip goes to the host as a voice message.
     */
    void cancelRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        uiHandler.removeMessages(0);
        RecordingManager.getInstance().stopRecording(false);
        BinderSession session = getBinderSession();
        String path = RecordingManager.getInstance().getOutputPath();
        if (session != null && path != null) {
            File file = new File(path);
            if (file.exists()) {
                session.addFile(file.getName(), path, file.length(), session.getBoardState());
            }
        }
        recordingFeed = null;
        playProgress = 0f;
    }

    /**
     * Drops the recording: the user slid away from the record button.
     */
    void resetRecordingState() {
        recording = false;
        uiHandler.removeMessages(0);
        RecordingManager.getInstance().stopRecording(true);
        recordingFeed = null;
        playProgress = 0f;
    }

    // ---- audio playback -----------------------------------------------------------------------

    boolean isAudioPlaying() {
        return mediaPlayer != null && playingFeed != null && mediaPlayer.isPlaying();
    }

    void playAudio(FeedItem feed, ProgressBar progressBar, TextView statusView) {
        if (feed == null || feed.getFileUri() == null) {
            return;
        }
        if (isAudioPlaying()) {
            audioPlayQueue.add(feed);
            return;
        }
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            mediaPlayer.reset();
            mediaPlayer.setDataSource(getActivity(), Uri.parse(feed.getFileUri().toString()));
            mediaPlayer.setOnCompletionListener(new AudioCompletionListener(this, feed));
            mediaPlayer.prepare();
            playingFeed = feed;
            playingProgressBar = progressBar;
            playingStatusView = statusView;
            if (progressBar != null) {
                progressBar.setTag(feed);
            }
            mediaPlayer.start();
            resetPlayingView(feed, ChatListViewAdapter.AudioState.PLAYING);
            uiHandler.sendEmptyMessage(1);
        } catch (Exception e) {
            LOG.error(TAG, "playAudio", e);
            playingFeed = null;
        }
    }

    void stopAudio() {
        audioPlayQueue.clear();
        if (mediaPlayer != null && playingFeed != null) {
            FeedItem feed = playingFeed;
            mediaPlayer.reset();
            playingFeed = null;
            uiHandler.removeMessages(1);
            resetPlayingView(feed, ChatListViewAdapter.AudioState.NORMAL);
        }
    }

    /**
     * Plays the next queued voice message after the one that finished.
     */
    void pumpAudioPlayQueue(FeedItem finished) {
        audioPlayQueue.remove(finished);
        FeedItem next = audioPlayQueue.poll();
        if (next != null) {
            playAudio(next, playingProgressBar, playingStatusView);
        }
    }

    void resetPlayingView(FeedItem feed, ChatListViewAdapter.AudioState state) {
        if (playingProgressBar != null && playingProgressBar.getTag() == feed
                && state == ChatListViewAdapter.AudioState.NORMAL) {
            playingProgressBar.setProgress(0);
            if (playingStatusView != null) {
                playingStatusView.setText("");
            }
        }
        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
    }
}
