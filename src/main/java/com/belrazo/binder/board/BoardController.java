/*
 * Connects one board's session to the app's event bus. It opens a BinderSession, registers a
 * listener on it, and turns each callback into a PayloadMessage that carries a numeric event code
 * and the board, posted through BusHolder. Instances come only from the static factories, which
 * pick one of three private constructors. Each constructor creates the session and resolves the
 * board's category entry, falling back to the dispatcher's default. The board, session and
 * category entry are shared by the callbacks and the query methods, and the queries that check the
 * session answer false, null or an empty list once closeSession has cleared it. Category changes
 * are staged by setBinderInfo and applied later by notifyBinderInfoChanged.
 */
package com.belrazo.binder.board;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.PayloadMessage;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.proto.BelrazoMessages.FileInfo;
import com.belrazo.jhk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements AccountListener so it can be registered on its own session; callbacks with no bus
 * event have an empty body or only log.
 */
public class BoardController implements AccountListener {

	private final static String TAG = BoardController.class.getSimpleName();
	/**
	 * The board this controller reports on; every posted message carries it as the second
	 * constructor argument, whatever the payload is.
	 */
	private BoardState binder;
	/**
	 * Category entry of the board: after construction it is either the entry found for the board
	 * or the dispatcher's default, and setBinderInfo may replace it.
	 */
	private CategoryEntry binderInfo;
    /**
     * Becomes true in onBoardLoaded and is not reset anywhere in this class.
     */
    private boolean boardLoaded = false;
	/**
	 * Raised by setBinderInfo only when the category entry actually changes;
	 * notifyBinderInfoChanged checks it before moving the board.
	 */
	private boolean binderInfoChanged;
	/**
	 * Created by every constructor and set to null only by closeSession, after which the
	 * null-checking methods fall back to defaults.
	 */
	private BinderSession session;

	/**
	 * Opens a session without registering any listener or sending a request; used by forBinder.
	 */
	private BoardController(BoardState binder) {
		this.binder = binder;
        loadBinderInfo(binder);
		session = BinderApplicationDelegate.getSession().newBinderSession();
	}

	/**
	 * Opens a session and registers a listener at once through updateListener, using the same
	 * read-only and external flags.
	 */
	private BoardController(BoardState binder, boolean ro, boolean external, AccountListener accountListener) {
		this.binder = binder;
        loadBinderInfo(binder);
		session = BinderApplicationDelegate.getSession().newBinderSession();
		updateListener(ro, external, accountListener);
	}

	/**
	 * Builds the board from an id instead of a given state. The listener is registered with a null
	 * board first, then the id is set, and only after that is the board read back from the session
	 * and its category entry resolved.
	 */
	private BoardController(String boardId, boolean external, AccountListener accountListener) {
		session = BinderApplicationDelegate.getSession().newBinderSession();
		// A null listener means this controller receives the callbacks itself.
		if (accountListener != null) {
			session.handleRequestForFlag(accountListener, null, external);
		} else {
			session.handleRequestForFlag(this, null, external);
		}
		session.setBoardId(boardId);
		binder = session.getBoardState();
	    loadBinderInfo(binder);
	}

    /**
     * Looks up the category entry for the board and, when the lookup returns null, takes the
     * dispatcher's default entry instead.
     */
    private void loadBinderInfo(BoardState binder) {
        binderInfo = ActionDispatcher.getInstance().findBinderInfo(binder);
        if (binderInfo == null) {
            binderInfo = ActionDispatcher.getInstance().getDefaultBinderInfo();
        }
    }

    /**
     * Registers a listener on the session for this board. With ro true it calls
     * handleRequestForFlag with the external flag. Otherwise it calls sendRequest, which takes no
     * external flag, so external has no effect in that branch. When accountListener is null, this
     * controller is registered, and its callbacks post the bus events.
     */
    public void updateListener(boolean ro, boolean external, AccountListener accountListener) {
        if (ro) {
            if (accountListener != null) {
                session.handleRequestForFlag(accountListener, binder, external);
            } else {
                session.handleRequestForFlag(this, binder, external);
            }
        } else {
            if (accountListener != null) {
                session.sendRequest(accountListener, binder);
            } else {
                session.sendRequest(this, binder);
            }
        }
    }

	public BoardState getBinder() {
		return binder;
	}

	/**
	 * False both when no board is set and when the board reports not ready.
	 */
	public boolean isBinderReady() {
        return binder != null && binder.isReady();
    }

	/**
	 * Shortcut for the read-only path with no external listener: ro is true, so the session gets
	 * handleRequestForFlag(this, binder, external).
	 */
	public static BoardController create(BoardState binder, boolean external) {
		return create(binder, true, external, null);
	}

    /**
     * Unlike both create overloads, this registers no listener on the session.
     */
    public static BoardController forBinder(BoardState binder) {
        BoardController mc = new BoardController(binder);
        return mc;
    }

	public static BoardController create(BoardState binder, boolean ro, boolean external, AccountListener accountListener) {
		BoardController mc = new BoardController(binder, ro, external, accountListener);
		return mc;
	}

	/**
	 * Always uses external false and this controller as the listener, through the id-based
	 * constructor.
	 */
	public static BoardController forBoardId(String boardId) {
		BoardController mc = new BoardController(boardId, false, null);
		return mc;
	}

	/**
	 * initSession has an empty body, so after closeSession this still returns null and callers
	 * must check for it.
	 */
	public BinderSession getSession() {
        if (session == null) {
            initSession();
        }
		return session;
	}

    public CategoryEntry getBinderInfo() {
        return binderInfo;
    }

	/**
	 * Ignores null. It replaces the entry and raises binderInfoChanged when there was no entry or
	 * when the category ids differ. An entry with the same category id leaves both the entry and
	 * the flag untouched. Nothing is persisted until notifyBinderInfoChanged runs.
	 */
	public void setBinderInfo(CategoryEntry be) {
		if (be != null) {
			if (binderInfo == null) {
				binderInfo = be;
				binderInfoChanged = true;
			} else if (be.getCategoryId() != binderInfo.getCategoryId()) {
				binderInfo = be;
				binderInfoChanged = true;
			}
		}
	}

	/**
	 * Renames only when the name differs from the current title.
	 */
	public void rename(String newName) {
		renameBoard(newName, false);
	}

	/**
	 * With force true, the data source is asked to rename even when the name is unchanged. For
	 * example, a current title "Plans" and a newName "Plans" do nothing unless force is set.
	 * TextUtils.equals treats two nulls as equal. Without a data source the call is dropped.
	 */
	public void renameBoard(String newName, boolean force) {
		if (!TextUtils.equals(getBinderName(), newName) || force) {
			GroupDataSource dataSource = ActionDispatcher.getInstance()
					.getDataSource();
			if (dataSource != null) {
				dataSource.renameBoard(binder, newName);
			}
		}
	}

	/**
	 * False without a session; otherwise the session's getOffset value is checked against the two
	 * denying codes in isRetryableError.
	 */
	public boolean isPermitted() {
		if (session == null) {
			return false;
		}
        return isRetryableError(session.getOffset());
	}

    // 10103 and 10002 are error codes that deny the permission
    public boolean isRetryableError(int error) {
        // Any other value, including 0, counts as allowed: 10103 yields false, while 10104 yields
        // true.
        if (error == 10103
                || error == 10002) {
            return false;
        }
        return true;
    }

	/**
	 * Creates an entry with only the text set. A true result only means a session existed when the
	 * call was made.
	 */
	public boolean sendMessage(String msg) {
		if (session == null) {
			return false;
		}
		session.createEntry(null, msg, 0L, null);
		return true;
	}

	/**
	 * Empty body; getSession calls it when the session is null, but it creates nothing.
	 */
	public void initSession() {
	}

	/**
	 * Cleans up the session and drops the reference; calling it again does nothing.
	 */
	public void closeSession() {
		if (session != null) {
			session.cleanup();
			session = null;
		}
	}

    /**
     * Writability is the session's isOpen value, or false with no session; both branches log the
     * outcome.
     */
    public boolean canWrite() {
        boolean bRet = false;
        if (session == null) {
            Log.d(TAG, "canWrite false ");
        } else {
            bRet = session.isOpen();
            Log.d(TAG, "canWrite bRet= " + bRet);
        }
        return bRet;
    }

    /**
     * When canWrite fails, shows the privilege alert with the board's title formatted into the
     * string and returns false; otherwise returns true without any UI.
     */
    public boolean ensureWritable(Context context) {
        if (!canWrite()) {
            // Show the alert dialog to notify the user about
            // "You do not have required privileges to change, copy, or share the binder."
            MXAlertDialog.showMessage(
                    context,
                    context.getString(
                            R.string.You_do_not_have_required_privileges_to_change_copy_or_share_the_binder,
                            getBinderName()), null);
            return false;
        }
        return true;
    }

    /**
     * The board itself is the payload here; onBoardChanged posts the same code 53 with the changed
     * board state as payload instead.
     */
    @Override
	public void onPagesReordered() {
        PayloadMessage msg = new PayloadMessage(53, binder);
        msg.setPayload(binder);
        BusHolder.getInstance().post(msg);
	}

	/**
	 * Page item callbacks post the page as payload: 48 for created, 49 for updated, 51 for
	 * deleted.
	 */
	@Override
	public void onPageItemCreated(PageItem page) {
		// Create PayloadMessage
        Log.d(TAG, "boardPageCreated broadCase Action_boardPageCreated");
        PayloadMessage msg = new PayloadMessage(48, binder);
        msg.setPayload(page);
        BusHolder.getInstance().post(msg);
	}

    @Override
    public void onPageItemUpdated(PageItem page) {
        // Create PayloadMessage
        PayloadMessage msg = new PayloadMessage(49, binder);
        msg.setPayload(page);
        BusHolder.getInstance().post(msg);
    }

    /**
     * The page's download ended (BinderCache.onError reports it): the screens show the page as
     * updated, its thumbnail there now.
     */
    @Override
    public void onPageItemError(PageItem page) {
        // Posts the same event 49 as an update, so bus listeners cannot tell an error from an
        // update.
        onPageItemUpdated(page);
    }

	@Override
	public void onPageItemDeleted(PageItem page) {
		// Create PayloadMessage
		PayloadMessage msg = new PayloadMessage(51, binder);
		msg.setPayload(page);
        BusHolder.getInstance().post(msg);
	}

	@Override
	public void onPageItemGrouped(PageItem page, PageGroupItem task) {}

    /**
     * Posts event 55 with no payload; listeners only learn which board it concerns.
     */
    @Override
    public void onEntryUnpinned() {
        PayloadMessage msg = new PayloadMessage(55, binder);
        BusHolder.getInstance().post(msg);
    }

	@Override
	public void onMemberAdded(Member summary) {
		// Create PayloadMessage
		PayloadMessage msg = new PayloadMessage(5, binder);
		msg.setPayload(summary);
        BusHolder.getInstance().post(msg);
	}

	@Override
	public void onMemberChanged(Member member) {
		// Do nothing
	}

	/**
	 * key carries canWrite() as evaluated when the event is built, so it reflects the session's
	 * open state at that moment.
	 */
	@Override
	public void onMemberUpdated(Member summary) {
		// Create PayloadMessage
		PayloadMessage msg = new PayloadMessage(6, binder);
		msg.setPayload(summary);
		msg.key = canWrite();
        BusHolder.getInstance().post(msg);
	}

	@Override
	public void onMemberRemoved(Member summary) {
		// Create PayloadMessage
		PayloadMessage msg = new PayloadMessage(7, binder);
		msg.setPayload(summary);
        BusHolder.getInstance().post(msg);
	}

	@Override
	public void onEntryLocked() {
		// Do nothing
	}

	/**
	 * Failure callbacks share one shape: the error code goes into flags and the message text into
	 * title.
	 */
	@Override
	public void onOpenFailed(int error, String msg) {
		// Create PayloadMessage
		PayloadMessage msgEvent = new PayloadMessage(56, binder);
		msgEvent.setFlags(error);
        msgEvent.setTitle(msg);
        BusHolder.getInstance().post(msgEvent);
	}

	@Override
	public void onEntryLoaded() {
		// the screens hear the load as onBoardLoaded's 54
	}

	@Override
	public void onResourceCopyError(int error, String msg) {
		// Create PayloadMessage
		PayloadMessage msgEvent = new PayloadMessage(14, binder);
		msgEvent.setFlags(error);
        msgEvent.setTitle(msg);
        BusHolder.getInstance().post(msgEvent);
	}

	@Override
	public void onEntryUnlocked() {
		// Create PayloadMessage
		PayloadMessage msgEvent = new PayloadMessage(
				58, binder);
        BusHolder.getInstance().post(msgEvent);
	}

	@Override
	public void onCommitFailed(int error, String msg) {
		// Create PayloadMessage
		PayloadMessage msgEvent = new PayloadMessage(
				57, binder);
		msgEvent.setFlags(error);
		msgEvent.setTitle(msg);
        BusHolder.getInstance().post(msgEvent);
	}

	@Override
	public void onEntryOpened() {
		// Create PayloadMessage
		PayloadMessage msg = new PayloadMessage(3, binder);
        BusHolder.getInstance().post(msg);
	}

	@Override
	public void onResetFailed(int error, String msg) {
		// Create PayloadMessage
		PayloadMessage msgEvent = new PayloadMessage(4, binder);
		msgEvent.setFlags(error);
        msgEvent.setTitle(msg);
        BusHolder.getInstance().post(msgEvent);
	}

	@Override
	public void onBoardContentsLoaded(List<FeedItem> feed, List<PageItem> page, List<BoardItem> ti, BoardState node, String path) {
	}

	@Override
	public void onSearchError(int error, String msg, BoardState node, String path) {

	}

	/**
	 * The three strings are split across the message: what as payload, path as key, txt as value.
	 */
	@Override
	public void onPropertiesChanged(String what, String path, String txt) {
		// Create PayloadMessage
		PayloadMessage msg = new PayloadMessage(1, binder);
		msg.setPayload(what);
		msg.key = path;
		msg.value = txt;
        BusHolder.getInstance().post(msg);
	}

	@Override
	public void onUnlockFailed(int eventType, String msg) {
		// Create PayloadMessage
		PayloadMessage msgEvent = new PayloadMessage(2, binder);
		msgEvent.setFlags(eventType);
        msgEvent.setTitle(msg);
        BusHolder.getInstance().post(msgEvent);
	}

	/**
	 * The payload is a three-element Object[]: both counts boxed as Long, then the tag as given.
	 * Receivers must unpack it by position.
	 */
	@Override
	public void onTransferProgress(long completedPages, long totalPages, Object tag) {
		PayloadMessage msg = new PayloadMessage(109, binder);
		msg.setPayload(new Object[] { completedPages, totalPages, tag });
        BusHolder.getInstance().post(msg);
	}

	@Override
	public void onDataCreated(Object object) {
		PayloadMessage msg = new PayloadMessage(108, binder);
		msg.setPayload(object);
        BusHolder.getInstance().post(msg);
	}

	@Override
	public void onDataDeleted(Object object) {
		PayloadMessage msg = new PayloadMessage(107, binder);
		msg.setPayload(object);
        BusHolder.getInstance().post(msg);
	}

	/**
	 * Only logs; no event is posted for a canceled transfer.
	 */
	@Override
	public void onTransferCanceled(long completedPages, long totalPages, Object tag) {
		Log.d(TAG, "onConvertProgress completedPages=" + completedPages + " totalPages=" + totalPages);
	}

	/**
	 * Finds the first feed item whose current resource has the tag's id and sets its progress to
	 * convertPercent. A String tag is taken as the id itself. Other tag types leave the id null,
	 * which never equals a resource id, so the result is null. It reads the session's nodes
	 * directly, so it needs a live session.
	 */
	private FeedItem findFeedItem(double convertPercent, Object tag) {
		String resId = null;
		if (tag instanceof String) {
			resId = (String) tag;
		}
		// a FileInfo tag carries the resource id
		if (tag instanceof FileInfo) {
			resId = ((FileInfo) tag).getId();
		}

		FeedItem feedItem = null;
		List<FeedItem> files = session.getNodes();
		for (FeedItem fil : files) {
			// Items without a current resource are skipped before the id comparison.
			if (fil.getCurrentResource() != null
					&& fil.getCurrentResource().getId().equals(resId)) {
				feedItem = fil;
				fil.setProgress(convertPercent);
				break;
			}
		}
		return feedItem;
	}

	/**
	 * Conversion result events share code 134, with key true here and false in onConvertFailed.
	 * The payload is null when no feed item matched the tag.
	 */
	@Override
	public void onConversionDone(Object tag) {
		Log.d(TAG, "onConvertSuccess tag=" + tag);
		// To let the progresses disappear
		FeedItem feedItem = findFeedItem(100, tag);
		// put the convert result event in event bus
		PayloadMessage msg = new PayloadMessage(134, binder);
		msg.setPayload(feedItem);
		msg.key = true;
		BusHolder.getInstance().post(msg);
	}

	/**
	 * Same steps as onConversionDone, including setting progress to 100 on the match; only key
	 * differs.
	 */
	@Override
	public void onConvertFailed(Object tag) {
		Log.d(TAG, "onConvertFailed tag=" + tag);
		// To let the progresses disappear
		FeedItem feedItem = findFeedItem(100, tag);
		// put the convert result event in event bus
		PayloadMessage msg = new PayloadMessage(134, binder);
		msg.setPayload(feedItem);
		msg.key = false;
		BusHolder.getInstance().post(msg);
	}

	@Override
	public void onCommentCreated(CommentResource comment) {
		// Create PayloadMessage
		PayloadMessage msg = new PayloadMessage(12, binder);
		msg.setPayload(comment);
        BusHolder.getInstance().post(msg);
	}

	@Override
	public void onCommentUpdated(CommentResource comment) {

	}

	@Override
	public void onCommentDeleted(CommentResource comment) {
		// Create PayloadMessage
		PayloadMessage msg = new PayloadMessage(52, binder);
		msg.setPayload(comment);
        BusHolder.getInstance().post(msg);
	}

	@Override
	public void onFeedCreated(FeedItem feedItem) {
		// Create PayloadMessage
		PayloadMessage msg = new PayloadMessage(8, binder);
		msg.setPayload(feedItem);
        BusHolder.getInstance().post(msg);
	}

	@Override
	public void onFeedUpdated(FeedItem feedItem) {
		// Create PayloadMessage
		PayloadMessage msg = new PayloadMessage(9, binder);
		msg.setPayload(feedItem);
        BusHolder.getInstance().post(msg);
	}

	@Override
	public void onFeedDeleted(FeedItem feedItem) {
        PayloadMessage msg = new PayloadMessage(50, binder);
        msg.setPayload(feedItem);
        BusHolder.getInstance().post(msg);
	}

	/**
	 * Stores the percentage as page progress on the item before posting 101, so receivers read it
	 * from the payload.
	 */
	@Override
	public void onFeedProgress(FeedItem feedItem, double convertPercent) {
		// put the page progress event in event bus
		PayloadMessage msg = new PayloadMessage(101, binder);
		feedItem.setPageProgress(convertPercent);
		msg.setPayload(feedItem);
        BusHolder.getInstance().post(msg);
	}

	/**
	 * Clears skip-check and forces page progress to 100 before posting 100, reversing what upload
	 * progress set.
	 */
	@Override
	public void onFeedLoaded(FeedItem feedItem) {
		// stop the progress and put the page finish event
		// in event bus
		feedItem.setSkipCheck(false);
		feedItem.setPageProgress(100);
		PayloadMessage msg = new PayloadMessage(100, binder);
		msg.setPayload(feedItem);
		BusHolder.getInstance().post(msg);
	}

	@Override
	public void onFeedSaved(FeedItem feedItem) {
		// put synced event in event bus
		PayloadMessage msg = new PayloadMessage(10, binder);
		msg.setPayload(feedItem);
		BusHolder.getInstance().post(msg);
	}

	/**
	 * Posts 103 with no payload; type, path and node are not forwarded. onCommentFailed likewise
	 * posts 104 without the error or node.
	 */
	@Override
	public void onCommentResult(String type, String path, CommentResource node) {
		// Create PayloadMessage
		PayloadMessage msg = new PayloadMessage(103, binder);
        BusHolder.getInstance().post(msg);
	}

	@Override
	public void onCommentFailed(int error, String msg, CommentResource node) {
		// Create PayloadMessage
		PayloadMessage msgError = new PayloadMessage(104, binder);
        BusHolder.getInstance().post(msgError);
	}

	/**
	 * ref goes to key and path to value; msg is not forwarded.
	 */
	@Override
	public void onFeedResult(String ref, String msg, String path, FeedItem node) {
		// put the page shared event in event bus
		PayloadMessage message = new PayloadMessage(105, binder);
		message.setPayload(node);
		message.key = ref;
		message.value = path;
        BusHolder.getInstance().post(message);
	}

    /***********************************************************************************
     * Public APIs *
     ***********************************************************************************/
	public String getBinderName() {
		// The title is derived from the board, not the session, so it still answers after
		// closeSession.
		return BinderUtils.getBoardTitle(binder);
	}

    /**
     * Get all participants in the binder
     *
     * @return a list of Participant
     */
    public List<Member> getParticipants() {
        // Returns a new empty list when there is no session, so callers can iterate without a null
        // check.
        if (session == null) {
            return new ArrayList<Member>();
        }
        return session.getSummaries();
    }

    /**
	 * return whether the participant is editable or not
	 */
	public boolean canEditMember(Member participant) {
		// Starts from canWrite, then denies for a null participant, the current user or the board
		// owner. For example, an open session and a member who is neither current user nor owner
		// gives true. The same member with a closed session gives false.
		boolean canEdit = canWrite();
		if (participant == null || participant.isCurrentUser()
				|| participant.getRole() == BinderTypes.AccessLevel.BOARD_OWNER) {
			canEdit = false;
		}
		return canEdit;
	}

    /**
     * Whether the member picked in the member list (BinderModel's current member) was invited and
     * has not joined yet.
     */
    public boolean isPending() {
        // Reads the shared model's current member, not this controller's session, so the answer
        // does not depend on which board this controller holds.
        Member member = BinderModel.getInstance().getCurrentBoard();
        return member != null && member.getInvitedState() == BinderTypes.BoardInvitedState.BOARD_INVITED;
    }

    /**
     * Get the owner of the binder
     *
     * @return Participant the owner of the binder
     */
    public Member getOwner() {
        // Returns the session's summary as the owner, or null without a session.
        if (session == null) {
            return null;
        }
        return session.getSummary();
    }

	/**
	 * Applies a staged category change by asking the data source to move the session's board state
	 * into getBinderInfo. The flag is not cleared here, so every later call repeats the move.
	 */
	public void notifyBinderInfoChanged() {
		if (binderInfoChanged) {
			GroupDataSource dataSource = ActionDispatcher.getInstance()
					.getDataSource();
			if (dataSource != null) {
				dataSource.moveBoardToCategory(session.getBoardState(),
						getBinderInfo());
			}
		}
	}

    @Override
    public void onFeedTransferProgress(FeedItem feedItem, long finished, long total) {

    }

    public void setReadOnly(boolean readOnly) {
        // Calls setEnabled only when the session's isLoaded value differs from the requested
        // state. For example, isLoaded false and readOnly true leads to setEnabled(true).
        // isReadOnly reads the same isLoaded value.
        if (session != null && session.isLoaded() != readOnly) {
            session.setEnabled(readOnly);
        }
    }

    public boolean isReadOnly() {
        return session != null && session.isLoaded();
    }

    /**
     * Posts 106 with the error code and text; the feed item is not attached.
     */
    @Override
    public void onFeedFailed(int i, String s, FeedItem feedItem) {
        // Create PayloadMessage
        PayloadMessage msg = new PayloadMessage(106, binder);
        msg.setFlags(i);
        msg.setTitle(s);
        BusHolder.getInstance().post(msg);
    }

    /**
     * s goes to key and s2 to value, while s1 is not forwarded. onBoardPageResult posts the same
     * code 110 with a board page payload instead of a feed item.
     */
    @Override
    public void onPageEvent(String s, String s1, String s2, FeedItem feedItem) {
        // Create PayloadMessage
        PayloadMessage msg = new PayloadMessage(110, binder);
        msg.setPayload(feedItem);
        msg.key = s;
        msg.value = s2;
        BusHolder.getInstance().post(msg);
    }

    /**
     * Code 111 is shared with onBoardPageFailed, which attaches no payload, so receivers of 111
     * may get a null payload.
     */
    @Override
    public void onFeedSaveFailed(int i, String s, FeedItem feedItem) {
        // Create PayloadMessage
        PayloadMessage msgDocError = new PayloadMessage(111, binder);
        msgDocError.setPayload(feedItem);
        msgDocError.setFlags(i);
        msgDocError.setTitle(s);
        BusHolder.getInstance().post(msgDocError);
    }

    @Override
    public void onBoardPageResult(String s, String s1, String s2, BoardPage boardPage) {
        // Create PayloadMessage
        PayloadMessage msg = new PayloadMessage(110, binder);
        msg.setPayload(boardPage);
        msg.key = s;
        msg.value = s2;
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onBoardPageFailed(int i, String s, BoardPage boardPage) {
        // Create PayloadMessage
        PayloadMessage msgDocError = new PayloadMessage(111, binder);
        msgDocError.setFlags(i);
        msgDocError.setTitle(s);
        BusHolder.getInstance().post(msgDocError);
    }

    @Override
    public void onEntryClosed() {
        // Create PayloadMessage
        PayloadMessage msgDocError = new PayloadMessage(16, binder);
        BusHolder.getInstance().post(msgDocError);
    }

    @Override
    public void onShowFailed(int e, String msg) {
        // Create PayloadMessage
        PayloadMessage msgDocError = new PayloadMessage(17, binder);
        msgDocError.setFlags(e);
        msgDocError.setTitle(msg);
        BusHolder.getInstance().post(msgDocError);
    }

    @Override
    public void onEntryCommitted() {
        PayloadMessage msg = new PayloadMessage(60, binder);
        BusHolder.getInstance().post(msg);
    }

    /**
     * The payload is the page item, with key holding the first count and value the second, both
     * boxed as Long.
     */
    @Override
    public void onPageItemProgress(PageItem pageItem, long l, long l1) {
        PayloadMessage msg = new PayloadMessage(140, binder);
        msg.setPayload(pageItem);
        msg.key = l;
        msg.value = l1;
        BusHolder.getInstance().post(msg);
    }

    /**
     * For each create-pages feed tied to the page item, converts bytes to a percent: 512 of 2048
     * bytes gives 25.0. The value is capped at 100, skip-check is set, and the percent goes out
     * through onFeedProgress as event 101.
     */
    @Override
    public void onPageItemUploadProgress(PageItem pageItem, long bytes, long totalBytes) {
        Log.d(TAG, "onResourceUploadProgress bytes=" + bytes + " totalBytes=" + totalBytes);
        // A null list means there are no feeds to update; feeds of other types are left alone.
        List<FeedItem> feeds = session.listNodesFor(pageItem);
        if (feeds != null) {
            for (FeedItem item : feeds) {
                if (item.getFeedType() == BinderTypes.FeedType.FEED_PAGES_CREATE) {
                    // should set PageProgress
                    float percent = (bytes * 100f / totalBytes);
                    if (percent >= 100) {
                        percent = 100;
                    }
                    item.setPageProgress(percent);
                    //set skip check.
                    item.setSkipCheck(true);
                    onFeedProgress(item, percent);
                }
            }
        }
    }

    /**
     * Marks each create-pages feed for this page as complete: skip-check is cleared and event 101
     * is posted with 100.
     */
    @Override
    public void onPageUploaded(PageItem pageItem) {
        List<FeedItem> feeds = session.listNodesFor(pageItem);
        if (feeds != null) {
            for (FeedItem item : feeds) {
                if (item.getFeedType() == BinderTypes.FeedType.FEED_PAGES_CREATE) {
                    //No need check again.
                    item.setSkipCheck(false);
                    onFeedProgress(item, 100);
                }
            }
        }
    }

    /**
     * Records the load so isBoardLoaded turns true, then posts 54 with key set to whether the load
     * was local.
     */
    @Override
    public void onBoardLoaded(boolean local) {
        Log.d(TAG, "onBoardLoadSuccess");
        boardLoaded = true;
        PayloadMessage msgDocError = new PayloadMessage(54, binder);
        msgDocError.key = local;
        BusHolder.getInstance().post(msgDocError);
    }

    /**
     * Posts 59 with the error code and text after logging a warning.
     */
    @Override
    public void onLoadFailed(int e, String msg) {
        Log.w(TAG, "onBoardLoadFailed, it could be timeout to connect to server e=" + e + " message=" + msg);
        PayloadMessage msgDocError = new PayloadMessage(59, binder);
        msgDocError.setFlags(e);
        msgDocError.setTitle(msg);
        BusHolder.getInstance().post(msgDocError);
    }

    /**
     * Posts 61, the same code onEntryUpToDate uses, so listeners cannot tell the two apart.
     */
    @Override
    public void onEntryReset() {
        Log.d(TAG, "onBoardUpToDate");
        PayloadMessage msgDocError = new PayloadMessage(61, binder);
        BusHolder.getInstance().post(msgDocError);
    }

    /**
     * Computes pages with feed over pushed pages as a percent in float math: 3 of 12 gives 25.0.
     * There is no cap, and pushPages 0 gives Infinity or NaN. The result is stored as progress on
     * the item and posted as 18.
     */
    @Override
    public void onFeedCount(FeedItem feedItem, int pushPages, int pagesWithFeed) {
        PayloadMessage msg = new PayloadMessage(18, binder);
        double convertPercent = ((float) pagesWithFeed * 100) / (float) pushPages;
        feedItem.setProgress(convertPercent);
        msg.setPayload(feedItem);
        BusHolder.getInstance().post(msg);
        Log.d(TAG, "boardResourcePushPagesWithFeed convertPercent=" + convertPercent);
    }

    @Override
    public void onPinFailed(int i, String s) {

    }

    @Override
    public void onNameChanged(String s) {

    }

    @Override
    public void onPageItemFailed(int errorCode, String errorMessage, PageItem pageItem) {

    }

    @Override
    public void onPageItemResult(String s, PageItem pageItem) {

    }

    @Override
    public void onEntryHidden() {
        Log.d(TAG, "onMeetInfoUpdated");
    }

    @Override
    public void onDeleteFailed(int e, String msg) {

    }

    @Override
    public void onTagAdded(String s) {

    }

    /**
     * Same key and value layout as onPageItemProgress, but with code 112 and a board page payload.
     */
    @Override
    public void onBoardPageProgress(BoardPage boardPage, long finished, long total) {
        // Create PayloadMessage
        PayloadMessage msg = new PayloadMessage(112, binder);
        msg.setPayload(boardPage);
        msg.key = finished;
        msg.value = total;
        BusHolder.getInstance().post(msg);
    }

	@Override
	public void onBoardPageCreated(BoardPage boardPage) {
		// Create PayloadMessage
		PayloadMessage msg = new PayloadMessage(113, binder);
		msg.setPayload(boardPage);
		BusHolder.getInstance().post(msg);
	}

	/**
	 * Deletes the comment's temporary file once the comment is uploaded. A missing file is
	 * skipped, and the boolean returned by delete is ignored.
	 */
	@Override
	public void onCommentUploaded(CommentResource commentResource) {
        File f = new File(commentResource.getTempResource());
        if (f.exists()) {
            Log.d(TAG, "f.getPath=" + f.getPath());
            f.delete();
        }
	}

	/**
	 * Board item callbacks post the item as payload: 115 for created, 116 for updated, 117 for
	 * deleted.
	 */
	@Override
	public void onBoardItemCreated(BoardItem boardItem) {
		// Create PayloadMessage
		PayloadMessage msg = new PayloadMessage(115, binder);
		msg.setPayload(boardItem);
        BusHolder.getInstance().post(msg);
	}

	@Override
	public void onBoardItemUpdated(BoardItem boardItem) {
		// Create PayloadMessage
		PayloadMessage msg = new PayloadMessage(116, binder);
		msg.setPayload(boardItem);
        BusHolder.getInstance().post(msg);
	}

	@Override
	public void onBoardItemDeleted(BoardItem boardItem) {
		// Create PayloadMessage
		PayloadMessage msg = new PayloadMessage(117, binder);
		msg.setPayload(boardItem);
        BusHolder.getInstance().post(msg);
	}

    @Override
    public void onResourceCopied() {
        PayloadMessage msg = new PayloadMessage(13, binder);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onFileCopied() {
        PayloadMessage msg = new PayloadMessage(135, binder);
        BusHolder.getInstance().post(msg);
    }

    /**
     * The payload is the moved board state, while the message's board stays this controller's
     * board.
     */
    @Override
    public void onFileMoved(BoardState boardState) {
        PayloadMessage msg = new PayloadMessage(141, binder);
        msg.setPayload(boardState);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onUnpinFailed(int e, String msg) {

    }

    @Override
    public void onEntrySynced() {
        PayloadMessage msgDocError = new PayloadMessage(118, binder);
        BusHolder.getInstance().post(msgDocError);
    }

    @Override
    public void onLockFailed(int e, String p1) {

    }

    @Override
    public void onBoardSaved() {
        // Create PayloadMessage
        PayloadMessage msg = new PayloadMessage(143, binder);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onBoardError(int e, String msg) {
        // Create PayloadMessage
        PayloadMessage msgError = new PayloadMessage(144, binder);
        msgError.setFlags(e);
        msgError.setTitle(msg);
        BusHolder.getInstance().post(msgError);
    }

    @Override
    public void onUrlReceived(String s) {

    }

    @Override
    public void onUnloadFailed(int e, String msg) {

    }

    @Override
    public void onDataSaved(Object tag) {

    }

    @Override
    public void onDataCleared(Object tag) {

    }

    @Override
    public void onTransferCompleted(long l, long l1, Object o) {

    }

    @Override
    public void onTagRemoved(String s) {

    }

    @Override
    public void onSyncFailed(int e, String msg) {

    }

    /**
     * Page node callbacks post the node as payload: 119 for created, 121 for updated, 120 for
     * deleted; the folder callbacks below use 122, 124 and 126.
     */
    @Override
    public void onPageCreated(PageNode note) {
        PayloadMessage msg = new PayloadMessage(119, binder);
        msg.setPayload(note);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onPageUpdated(PageNode note) {
        PayloadMessage msg = new PayloadMessage(121, binder);
        msg.setPayload(note);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onPageDeleted(PageNode note) {
        PayloadMessage msg = new PayloadMessage(120, binder);
        msg.setPayload(note);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onFolderUpdated(PageNode note) {
        PayloadMessage msg = new PayloadMessage(122, binder);
        msg.setPayload(note);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onRenameFailed(int e, String msg) {
        PayloadMessage message = new PayloadMessage(123, binder);
        message.setFlags(e);
        message.setTitle(msg);
        BusHolder.getInstance().post(message);
    }

    @Override
    public void onFolderDeleted(PageNode note) {
        PayloadMessage message = new PayloadMessage(124, binder);
        message.setPayload(note);
        BusHolder.getInstance().post(message);
    }

    @Override
    public void onFolderUpdateError(PageNode note, int e, String msg) {
        PayloadMessage message = new PayloadMessage(125, binder);
        message.setPayload(note);
        message.setFlags(e);
        message.setTitle(msg);
        BusHolder.getInstance().post(message);
    }

    @Override
    public void onFolderCreated(PageNode note) {
        PayloadMessage message = new PayloadMessage(126, binder);
        message.setPayload(note);
        BusHolder.getInstance().post(message);
    }

    /**
     * The numeric result becomes flags and the action name becomes title, the same layout
     * onFileMoveError uses with its action id.
     */
    @Override
    public void onFolderDeleteError(PageNode note, String action, int result) {
        PayloadMessage message = new PayloadMessage(127, binder);
        message.setPayload(note);
        message.setFlags(result);
        message.setTitle(action);
        BusHolder.getInstance().post(message);
    }

    @Override
    public void onPageGroupLoaded(PageGroupItem task) {

    }

    @Override
    public void onFileUpdateError(PageGroupItem task, String s, int totalBytes) {

    }

    /**
     * Page group callbacks post the group as payload: 130 for created, 131 for updated, 132 for
     * deleted.
     */
    @Override
    public void onPageGroupCreated(PageGroupItem task) {
        PayloadMessage message = new PayloadMessage(130, binder);
        message.setPayload(task);
        BusHolder.getInstance().post(message);
    }

    @Override
    public void onPageGroupUpdated(PageGroupItem task) {
        PayloadMessage message = new PayloadMessage(131, binder);
        message.setPayload(task);
        BusHolder.getInstance().post(message);
    }

    @Override
    public void onPageGroupDeleted(PageGroupItem task) {
        PayloadMessage message = new PayloadMessage(132, binder);
        message.setPayload(task);
        BusHolder.getInstance().post(message);
    }

    @Override
    public void onPageCopied(PageNode note) {
        PayloadMessage msgDocError = new PayloadMessage(139, binder);
        msgDocError.setPayload(note);
        BusHolder.getInstance().post(msgDocError);
    }

    /**
     * s becomes the payload and msg the key.
     */
    @Override
    public void onViewLinkReady(String s, String msg) {
        PayloadMessage msgDocError = new PayloadMessage(137, binder);
        msgDocError.setPayload(s);
        msgDocError.key = msg;
        BusHolder.getInstance().post(msgDocError);
    }

    @Override
    public void onInviteFailed(int e, String msg) {
        PayloadMessage msgDocError = new PayloadMessage(138, binder);
        msgDocError.setFlags(e);
        msgDocError.setTitle(msg);
        BusHolder.getInstance().post(msgDocError);
    }

    @Override
    public void onEntryUpToDate() {
        PayloadMessage msg = new PayloadMessage(61, binder);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onLeaveFailed(int e, String msg) {
        PayloadMessage msgDocError = new PayloadMessage(136, binder);
        msgDocError.setFlags(e);
        msgDocError.setTitle(msg);
        BusHolder.getInstance().post(msgDocError);
    }

    @Override
    public void onBoardChanged(BoardState boardState) {
        PayloadMessage msg = new PayloadMessage(53, binder);
        msg.setPayload(boardState);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onFileMoveError(BoardState boardState, String actionName, int actionId) {
        PayloadMessage msgDocError = new PayloadMessage(142, binder);
        msgDocError.setPayload(boardState);
        msgDocError.setFlags(actionId);
        msgDocError.setTitle(actionName);
        BusHolder.getInstance().post(msgDocError);
    }

    @Override
    public void onEntryOutOfDate() {

    }

    /**
     * False when no board is set; otherwise the board's own open state.
     */
    public boolean isBinderOpen() {
		return binder == null ? false : binder.isOpen();
	}

    /**
     * True once onBoardLoaded has run at least once, and it stays true.
     */
    public boolean isBoardLoaded() {
        return boardLoaded;
    }

    /**
     * Returns the session's revision string, or null without a session.
     */
    public String getBoardName() {
        return session == null ? null : session.getRevision();
    }

    /**
     * Returns the session's isDirty value, or false without a session.
     */
    public boolean hasPermission() {
        return session == null ? false : session.isDirty();
    }

    /**
     * Adds the single address as a read-write participant; does nothing without a session.
     */
    public void shareBinder(String email) {
        if (session != null) {
            List<String> list = new ArrayList<String>();
            list.add(email);
            session.addNamesSorted(list, BinderTypes.AccessLevel.BOARD_READ_WRITE, null);
        }
    }

    /**
     * Only queries the session's status and discards the result; unlike closeSession, it keeps the
     * session reference.
     */
    public void release() {
        if (session != null) {
            session.getStatus();
        }
    }
}
