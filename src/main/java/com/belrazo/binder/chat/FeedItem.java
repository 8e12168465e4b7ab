/*
 * Wraps a board feed entry for the chat list. At construction it derives an integer view type and
 * a preview flag from the feed's type, its first resource page and its current file. The
 * constructor runs computeType, so isChat, isPlainType and the email-received accessors all read
 * the code fixed at that moment. wrapWithType overwrites the code afterwards but leaves the
 * preview flag as computed. wrap also stores in the tag whether the feed's title names the current
 * user, which isMyFeed reads back, and wrapAll applies wrap to each entry in order.
 */
package com.belrazo.binder.chat;

import android.text.TextUtils;
import android.view.ViewGroup;

import com.belrazo.binder.board.AccountManager;
import com.belrazo.binder.board.BinderTypes.AccessLevel;
import com.belrazo.binder.board.BinderTypes.FeedType;
import com.belrazo.binder.board.BinderTypes.PageType;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.CommentResource;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.MimeTypes;
import com.belrazo.proto.BelrazoMessages.FileInfo;

import java.util.ArrayList;
import java.util.List;

public class FeedItem {
	private com.belrazo.binder.board.FeedItem feed;
	/**
	 * View type code from computeType. It stays -1 when the feed or its feed type is null, or when
	 * an unmatched feed type is not a session; wrapWithType may replace it.
	 */
	private int type;
	private Object tag = null;
	/**
	 * Only meaningful while type is 10: setEmailReceived forces it to false for any other type,
	 * and isEmailReceived reports false for them.
	 */
	private boolean emailReceived = false;
	private boolean selected;
	/**
	 * Set only inside computeType, for media first pages, unsupported files, image or PDF first
	 * pages, or any current resource; nothing clears it afterwards.
	 */
	private boolean hasPreview = false;
	private int index = -1;
	private ViewGroup attachmentLayout;

	/**
	 * Progress states of a page-creation feed as BinderUtils.getPagesCreateStatus reports them;
	 * computeType checks only the conversion-failed state.
	 */
	public static enum PagesCreateStatus {
		FEED_PAGES_CREATE_INVALID,
		FEED_PAGES_CREATE_ADD_PAGE,
		FEED_PAGES_CREATE_IMAGE_TRANSFERING,
		FEED_PAGES_CREATE_IMAGE_TRANSFERRED,
		FEED_PAGES_CREATE_FILE_TRANSFERING,
		FEED_PAGES_CREATE_FILE_TRANSFERRED,
		FEED_PAGES_CREATE_FILE_CONVERT_FAILED,
	};

	/**
	 * computeType reads the feed field, so it must run after the assignment; a null feed leaves
	 * type at -1 and hasPreview false.
	 */
	public FeedItem(com.belrazo.binder.board.FeedItem feed) {
		this.feed = feed;
		computeType();
	}

	public com.belrazo.binder.board.FeedItem getFeed() {
		return feed;
	}

	public int getType() {
		return type;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * A chat message: a text or voice comment on the binder itself (codes 1 and 0).
	 */
	public boolean isChat() {
		return type == 0 || type == 1;
	}

	public boolean isSelected() {
		return selected;
	}

	// Maps the feed type to the view type code of this item.
	private void computeType() {
		type = -1;
		if (feed == null)
			return;

		FeedType feedType = feed.getFeedType();
		if (feedType == null)
			return;
		

		switch (feedType) {
		case FEED_PAGES_VIEW:
		case FEED_PAGES_UPDATE:
		case FEED_PAGES_CREATE:
		case FEED_PAGES_CREATE_WITH_ANNOTATION:
			// Only the two create feeds are checked for a failed conversion. Such an entry takes
			// code 3, the code also used for board, folder and member events, and it returns
			// before any preview is flagged.
			if (feedType == FeedType.FEED_PAGES_CREATE
					|| feedType == FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION) {
				if (getCreateStatus() == PagesCreateStatus.FEED_PAGES_CREATE_FILE_CONVERT_FAILED) {
					type = 3;
					return;
				}
			}
			PageItem item = null;
			// The first resource page decides the media and image/PDF cases; a null or empty list
			// leaves item null, so only the file and page-type checks can apply.
			if (feed.getResourceItems() != null
					&& feed.getResourceItems().size() > 0)
				item = feed.getResourceItems().get(0);
			// The order of checks decides ties: a media first page wins over an unsupported
			// current file, which wins over URL and web pages. For example, a view feed whose
			// first page is not media but whose current file has a non-image extension gets 4 even
			// if its first resource is a URL.
			if (item != null && item.isMediaPage()) {
				type = 5;
				hasPreview = true;
			} else if (hasUnsupportedFile()) {
				type = 4;
				hasPreview = true;
			} else if (isUrlPage(feed)) {
				type = 7;
			} else if (isWebPage(feed)) {
				type = 12;
			} else {
				// Reaching this branch with a current resource means hasUnsupportedFile was false,
				// so that file has an image extension; either way the item gets the fallback code
				// 8.
				if (item != null
						&& (item.getPageType() == PageType.PAGE_TYPE_IMAGE || item
								.getPageType() == PageType.PAGE_TYPE_PDF)) {
					hasPreview = true;
				} else if (feed.getCurrentResource() != null) {
					hasPreview = true;
				}
				type = 8;
			}
			break;
		case FEED_PAGES_COMMENT:
			// Code 15 when the feed has an available page comment resource, otherwise 2.
			if (hasSecondaryFlag())
				type = 15;
			else
				type = 2;
			break;
		case FEED_BOARD_COMMENT:
			// Code 0 when an available board comment resource is attached, otherwise 1.
			if (hasBoardFlag())
				type = 0;
			else
				type = 1;
			break;
		case FEED_EMAIL_RECEIVE:
			type = 10;
			break;
		case FEED_PAGES_ANNOTATION:
			type = 6;
			break;
		case FEED_TODO_ASSIGN:
		case FEED_TODO_COMMENT:
		case FEED_TODO_COMPLETE:
		case FEED_TODO_CREATE:
		case FEED_TODO_CREATE_WITH_RESOURCE:
		case FEED_TODO_DELETE:
		case FEED_TODO_DUE_DATE:
		case FEED_TODO_DUE_DATE_ARRIVE:
		case FEED_TODO_ATTACHMENT:
		case FEED_TODO_UPDATE:
		case FEED_TODO_REOPEN:
			type = 11;
			break;
		case FEED_BOARD_CREATE:
		case FEED_BOARD_NAME_CHANGE:
		case FEED_FOLDER_CREATE:
		case FEED_FOLDER_RENAME:
		case FEED_FOLDER_RECYCLE:
		case FEED_FOLDER_DELETE:
		case FEED_PAGES_RENAME:
		case FEED_PAGES_RECYCLE:
		case FEED_PAGES_DELETE:
		case FEED_PAGES_MOVE:
		case FEED_RELATIONSHIP_JOIN:
		case FEED_RELATIONSHIP_LEAVE:
		case FEED_RELATIONSHIP_INVITE:
		case FEED_RELATIONSHIP_DECLINE:
		case FEED_RELATIONSHIP_CANCEL:
		case FEED_RELATIONSHIP_REMOVE:
		case FEED_RELATIONSHIP_CHANGE_ROLE:
			type = 3;
			break;
		case FEED_PIN:
			type = 17;
			break;
		default:
			// Any other feed type gets 9 only for a session feed; otherwise type stays -1.
			if (feed.isSession())
				type = 9;
			break;
		}
	}

	public boolean hasPreviewFlag() {
		return hasPreview;
	}

	private boolean isUrlPage(com.belrazo.binder.board.FeedItem feed) {
		return pageTypeOf(feed) == PageType.PAGE_TYPE_URL;
	}

	private boolean isWebPage(com.belrazo.binder.board.FeedItem feed) {
		return pageTypeOf(feed) == PageType.PAGE_TYPE_WEB;
	}

	/**
	 * Gives the first resource type only for create, view and update feeds, and null for any other
	 * type or a null feed.
	 */
	private PageType pageTypeOf(com.belrazo.binder.board.FeedItem feed) {
		PageType result = null;
		if (feed != null
				&& (FeedType.FEED_PAGES_CREATE == feed.getFeedType()
						|| FeedType.FEED_PAGES_VIEW == feed.getFeedType() || FeedType.FEED_PAGES_UPDATE == feed
						.getFeedType())) {
			result = feed.getFirstResourceType();
		}
		return result;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	/**
	 * The row's attachment bar while it is shown for this email item; the bind replaces it with
	 * each recycled row.
	 */
	public void setAttachmentLayout(ViewGroup attachmentLayout) {
		this.attachmentLayout = attachmentLayout;
	}

	public boolean isEmailReceived() {
		return type == 10 ? emailReceived : false;
	}

	public void setEmailReceived(boolean emailReceived) {
		if (type == 10)
			this.emailReceived = emailReceived;
		else
			this.emailReceived = false;
	}

	/**
	 * Requires a non-null feed. A missing or archived board counts as writable; otherwise only
	 * no-access or read-only access returns true.
	 */
	public boolean isReadOnly() {
		BoardState pg = feed.getPageGroup();
		if (pg == null || pg.isArchived())
			return false;
		return pg.getAccessLevel() == AccessLevel.BOARD_NO_ACCESS || pg.getAccessLevel() == AccessLevel.BOARD_READ;
	}

	/**
	 * With no current resource this returns false. With one, an empty file name leaves ext null
	 * and counts as unsupported, as does a lower-cased extension that MimeTypes does not treat as
	 * an image.
	 */
	public boolean hasUnsupportedFile() {
		FileInfo info = feed.getCurrentResource();
		if (info != null) {
			String ext = null;
			String fileName = info.getFileName();
			if (!TextUtils.isEmpty(fileName)) {
				ext = MimeTypes.getExtension(fileName).toLowerCase();
			}
			return ext == null || !MimeTypes.isImageFile(ext);
		}
		return false;
	}

	private boolean hasBoardFlag() {
		boolean result = false;
		if (feed != null) {
			CommentResource cr = feed.getBoardComment();
			if (cr != null && cr.isAvailable())
				result = true;
		}
		return result;
	}

	private boolean hasSecondaryFlag() {
		boolean result = false;
		if (feed != null) {
			CommentResource cr = feed.getPageComment();
			if (cr != null && cr.isAvailable())
				result = true;
		}
		return result;
	}

	/**
	 * True when the current user wrote the feed; wrap records that in the tag.
	 */
	public boolean isMyFeed() {
		return tag instanceof Boolean && (Boolean) tag;
	}

	/**
	 * True while the feed has not reached the server yet.
	 */
	public boolean isPending() {
		return feed != null && feed.hasPending();
	}

	public boolean isPlainType() {
		return type == 1;
	}

	public FeedType getFeedType() {
		return feed == null ? null : feed.getFeedType();
	}

	public PagesCreateStatus getCreateStatus() {
		return BinderUtils.getPagesCreateStatus(feed);
	}

	public boolean isTodoDeleted() {
		return feed == null || feed.getFeedType() == FeedType.FEED_TODO_DELETE;
	}

	/**
	 * Reads the feed's title, so feed must be non-null. The tag is the Boolean result of comparing
	 * that title with the current user.
	 */
	public static FeedItem wrap(com.belrazo.binder.board.FeedItem feed) {
		FeedItem result = new FeedItem(feed);
		result.setTag(AccountManager.getInstance().isCurrentUser(feed.getTitle()));
		return result;
	}

	/**
	 * Sets no tag, so isMyFeed is false for these items. The given code replaces the computed one,
	 * but hasPreview keeps computeType's value.
	 */
	public static FeedItem wrapWithType(com.belrazo.binder.board.FeedItem feed, int type) {
		FeedItem result = new FeedItem(feed);
		result.type = type;
		return result;
	}

	/**
	 * Keeps input order; an empty list gives an empty list, and a null list throws on iteration.
	 */
	public static List<FeedItem> wrapAll(List<com.belrazo.binder.board.FeedItem> list) {
		List<FeedItem> results = new ArrayList<FeedItem>();
		for (com.belrazo.binder.board.FeedItem feed : list) {
			results.add(wrap(feed));
		}
		return results;
	}
}
