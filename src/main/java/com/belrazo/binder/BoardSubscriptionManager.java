/*
 * Tracks the boards and groups this client subscribes to over the websocket, and turns server
 * responses and pushed events into cache updates and listener callbacks. Subscribe calls record
 * ids, register listeners with the websocket manager's cached queues and send a request whose
 * CallbackHolder carries an ItemState. onResponse unwraps that holder so handleSubscribeResponse
 * can merge or build the cached copy, record confirmed groups and the org, and notify board
 * listeners. handleEvent applies pushed user, group, board, session and presence data. initGroups
 * and syncGroups reconcile group subscriptions with the cached user's group list, and currentBoard
 * decides whether a board subscribe carries session credentials.
 */
package com.belrazo.binder;

import com.belrazo.binder.offline.OfflineCallback;
import com.belrazo.binder.offline.OfflineRequestQueue;
import com.belrazo.binder.offline.OfflineSyncListener;
import com.belrazo.binder.reactor.CallbackHolder;
import com.belrazo.binder.reactor.ResponseCallback;
import com.belrazo.binder.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribe requests sent here name this object as their ResponseCallback, so their results return
 * through onResponse.
 */
public class BoardSubscriptionManager implements ResponseCallback {
	private static final Logger log = LoggerFactory
			.getLogger(BoardSubscriptionManager.class);

	private BinderManager app = null;
	/**
	 * Ids passed to subscribeBoard; an id leaves only when the websocket manager's
	 * unsubscribeBoard returns false for it.
	 */
	private Set<String> subscribedBoardIds = new HashSet<String>();
	/**
	 * Set by registerSession and cleared by unregisterSession; only one session is held at a time.
	 */
	private com.belrazo.proto.BelrazoMessages.SessionInfo.Builder currentBoard = null;

	/**
	 * Group ids confirmed by a successful selected subscribe response, not ids merely requested;
	 * subscribeGroup and unsubscribeGroup both gate on it.
	 */
	private Set<String> subscribedGroupIds = new HashSet<String>();
	/**
	 * Receivers of onBoardUpdated from dispatchGroupEvent, kept apart from the per-board listeners
	 * held by the websocket manager.
	 */
	private Set<OfflineCallback> listeners = new HashSet<OfflineCallback>();

	/**
	 * Set from a confirmed org-type group or by initGroups, and cleared by clearGroups; getOrg
	 * prefers the live cached group over the org snapshot.
	 */
	private String orgId = null;
	private com.belrazo.proto.BelrazoMessages.GroupInfo org = null;

	public BoardSubscriptionManager(BinderManager app) {
		this.app = app;
	}

	/**
	 * Returns the cached queue for the board, or null when nothing is cached; an empty or null id
	 * is logged and returns null without being recorded. Subscribing the same id again keeps one
	 * set entry but still sends a new request.
	 */
	public OfflineRequestQueue subscribeBoard(String id,
			OfflineCallback eventListener) {
		if (id == null || id.length() == 0) {
			log.error("subscribe to empty board");
			return null;
		}

		if (subscribedBoardIds.contains(id)) {
			log.debug("re-subscribe to board " + id);
		} else {
			log.debug("subscribe to board " + id);
		}
		subscribedBoardIds.add(id);

		// A non-null queue means a cached copy exists, and that decides both the version sent and
		// the offline callback.
		OfflineRequestQueue queue = app.getWebsocketManager().subscribeBoard(id,
				eventListener);
		if (app.isWebsocketConnected()) {
			com.belrazo.proto.BelrazoMessages.BoardInfo.Builder boardBuilder = com.belrazo.proto.BelrazoMessages.BoardInfo
					.newBuilder();
			boardBuilder.setId(id);
			boolean isInCache = false;

			// Send the cached version so the server only returns changes
			if (queue != null) {
				boardBuilder.setVersion(queue.getUser().getVersion());
				isInCache = true;
			} else {
				boardBuilder.setVersion(0L);
			}
			// The ItemState carries the id, whether a cached copy existed and the requester's
			// callback back to handleSubscribeResponse; it is not selected, so a board never
			// enters subscribedGroupIds.
			ItemState item = new ItemState(id, isInCache, eventListener);
			com.belrazo.proto.BelrazoMessages.CachedObject.Builder builder = com.belrazo.proto.BelrazoMessages.CachedObject
					.newBuilder();
			builder.setBoardInfo(boardBuilder.build());
			com.belrazo.proto.BelrazoMessages.SessionInfo session = null;
			com.belrazo.proto.BelrazoMessages.SessionInfo.Builder tmpSession = getCurrentBoard();
			// Session key and id go along only when the registered session is for this board,
			// compared ignoring case; otherwise the request carries no session.
			if (tmpSession != null && tmpSession.getBoardId().equalsIgnoreCase(id)) {
				com.belrazo.proto.BelrazoMessages.SessionInfo.Builder sessionBuilder = com.belrazo.proto.BelrazoMessages.SessionInfo
						.newBuilder();
				sessionBuilder.setBoardId(id);
				sessionBuilder.setSessionKey(tmpSession.getSessionKey());
				sessionBuilder.setSessionId(tmpSession.getSessionId());
				session = sessionBuilder.build();
			}
			CallbackHolder holder = new CallbackHolder(null, item);
			app.getWebsocketClient()
					.sendRequest(com.belrazo.proto.BelrazoMessages.RequestType.BOARD_REQUEST_SUBSCRIBE,
							builder.build(), session, null, null,
							BoardSubscriptionManager.this, holder);
		} else {
			// Offline with no cached copy, the listener gets a RESPONSE_ERROR_DISCONNECTED result;
			// offline with a copy, it gets onQueueUpdated with a null queue. In both cases the id
			// stays recorded.
			if (queue == null) {
				com.belrazo.proto.BelrazoMessages.Response.Builder responseBuilder = com.belrazo.proto.BelrazoMessages.Response
						.newBuilder();
				responseBuilder
						.setStatus(com.belrazo.proto.BelrazoMessages.ResponseCode.RESPONSE_ERROR_DISCONNECTED);
				responseBuilder.setMessage("USER_STATE_ONLINE required");
				if (eventListener != null) {
					eventListener.onResultUpdated(id,
							responseBuilder.build());
				}
			} else if (eventListener != null) {
				eventListener.onQueueUpdated(id, null);
			}
		}

		return queue;
	}

	/**
	 * The session is registered even offline; when online, a session-only subscribe is sent, and
	 * its string tag makes handleSubscribeResponse just forward the returned session to board
	 * listeners.
	 */
	public void subscribeSession(
			com.belrazo.proto.BelrazoMessages.SessionInfo.Builder session,
			OfflineSyncListener listener) {
		registerSession(session, listener);
		if (app.isOnline()) {
			CallbackHolder holder = new CallbackHolder(null, "SUBSCRIBESESSIONONLY");
			app.getWebsocketClient().sendRequest(
					com.belrazo.proto.BelrazoMessages.RequestType.BOARD_REQUEST_SUBSCRIBE, null, session.build(),
					null, null, BoardSubscriptionManager.this, holder);
		}
	}

	/**
	 * A null id returns early, but an empty id goes on. The listener is removed from the websocket
	 * manager first, and its boolean result decides whether the id is dropped and the server told.
	 */
	public void unsubscribeBoard(String id, OfflineCallback listener) {
		if (id == null) {
			log.error("empty board id");
			return;
		}
		boolean listenerClear = app.getWebsocketManager().unsubscribeBoard(id,
				listener);

		if (subscribedBoardIds.contains(id)) {
			if (listenerClear) {
				log.debug("unsubscribe board " + id
						+ " but has other subscribers");
			} else {
				log.debug("unsubscribe board " + id);
				subscribedBoardIds.remove(id);
			}

			// The unsubscribe request names no callback, so its response is not handled here.
			if (!listenerClear) {
				com.belrazo.proto.BelrazoMessages.BoardInfo.Builder boardBuilder = com.belrazo.proto.BelrazoMessages.BoardInfo
						.newBuilder();
				boardBuilder.setId(id);
				com.belrazo.proto.BelrazoMessages.CachedObject.Builder builder = com.belrazo.proto.BelrazoMessages.CachedObject
						.newBuilder();
				builder.setBoardInfo(boardBuilder.build());
				app.getWebsocketClient().sendRequest(
						com.belrazo.proto.BelrazoMessages.RequestType.BOARD_REQUEST_UNSUBSCRIBE,
						builder.build(), null, null, null,
						null, null);
			}
		} else {
			// The listener was still removed above even though the id was never recorded.
			log.error("unsubscribe " + id + " which is not subscribed yet ");
		}
	}

	/**
	 * Stores the caller's builder itself, replacing any earlier session, so later changes to that
	 * builder show through getCurrentBoard.
	 */
	public void registerSession(com.belrazo.proto.BelrazoMessages.SessionInfo.Builder sessionBuilder, OfflineSyncListener listener) {
		app.getWebsocketManager().addListener(sessionBuilder.getBoardId(), listener);
		currentBoard = sessionBuilder;
	}

	/**
	 * Clears currentBoard whichever session is passed, even if it is not the one registered.
	 */
	public void unregisterSession(com.belrazo.proto.BelrazoMessages.SessionInfo.Builder sessionBuilder, OfflineSyncListener listener) {
		app.getWebsocketManager().removeListener(sessionBuilder.getBoardId(), listener);
		currentBoard = null;
	}

	/**
	 * Handles pushed events: the users list and the session part are checked on their own, while
	 * user, group and board are exclusive in that order. Presence from the notice extra is applied
	 * last.
	 */
	public void handleEvent(
			com.belrazo.proto.BelrazoMessages.Response response) {
		if (response != null) {
			if (response.hasData()) {
				com.belrazo.proto.BelrazoMessages.CachedObject data = response
						.getData();

				if (data.hasUsers()) {
					if (data.getUsers().getUserCount() > 0) {
						// Maps each user id to its online flag; if an id repeats, its last entry
						// wins.
						Map<String, Boolean> presenceChanged = new HashMap<String, Boolean>();
						for (com.belrazo.proto.BelrazoMessages.UserInfo userInfo : data
								.getUsers().getUserList()) {
							presenceChanged.put(userInfo.getId(),
									userInfo.getOnline());
						}
						app.onPresenceChanged(presenceChanged);
					}
				}

				if (data.hasUser()) {
					com.belrazo.proto.BelrazoMessages.UserInfo userInfo = data
							.getUser();
					// Events for inactive users are ignored entirely.
					if (userInfo.getActive()) {
						// Both change checks run before partialUpdate because they compare against
						// cached values that the update may overwrite.
						boolean adminChanged = isAdminChanged(userInfo);
						boolean verifiedChanged = isEmailVerifiedChanged(userInfo);
						app.getWebsocketManager().partialUpdate(
								userInfo.getId(), data);
						// Any non-empty group list triggers syncGroups, which reads the cached
						// user as just updated.
						if (userInfo.getGroupsList() != null
								&& userInfo.getGroupsList().size() > 0) {
							// Groups updated
							syncGroups();
						}

						if (adminChanged && this.app.sessionListener != null) {
							this.app.sessionListener
									.onAdminChanged(userInfo.getAdmin());
						}
						if (verifiedChanged && this.app.sessionListener != null) {
							this.app.sessionListener
									.onPendingSyncChanged(userInfo.getEmailVerified());
						}
					}
				} else if (data.hasGroup()) {
					com.belrazo.proto.BelrazoMessages.GroupInfo groupInfo = data
							.getGroup();

					app.getWebsocketManager().partialUpdate(groupInfo.getId(),
							data);

					dispatchGroupEvent(data, groupInfo.getId());
				} else if (data.hasBoard()) {
					com.belrazo.proto.BelrazoMessages.BoardInfo boardInfo = data
							.getBoard();
					// A board event without a board id changes nothing.
					if (boardInfo.hasBoardId()) {
						app.getWebsocketManager().partialUpdate(
								boardInfo.getBoardId(), data);
					}
				}

				if (data.hasSession()) {
					com.belrazo.proto.BelrazoMessages.SessionInfo session = data
							.getSession();
					if (session.hasBoardId()) {
						app.getWebsocketManager().notifyListeners(
								session.getBoardId(), session);
					}
				}
			}

			if (response.hasExtra()) {
				com.belrazo.proto.BelrazoMessages.Notice extra = response
						.getExtra();
				if (extra.getPresenceCount() > 0) {
					app.onPresenceChanged(extra.getPresenceMap());
				}
			}
		}
	}

	/**
	 * True only when the event carries an admin flag and a cached user queue with a board exists
	 * whose admin value differs.
	 */
	private boolean isAdminChanged(
			com.belrazo.proto.BelrazoMessages.UserInfo userInfo) {
		if (userInfo.hasAdminFlag()) {
			OfflineRequestQueue queue = app.getUserSession()
					.getUserInfo();
			if (queue != null) {
				if (queue.getBoard() != null) {
					boolean oldAdmin = queue.getBoard().getAdmin();
					if (userInfo.getAdmin() != oldAdmin) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns false when the event carries no verified flag, or when there is no cached user to
	 * compare against.
	 */
	private boolean isEmailVerifiedChanged(
			com.belrazo.proto.BelrazoMessages.UserInfo userInfo) {
		if (userInfo.hasEmailVerified()) {
			OfflineRequestQueue queue = app.getUserSession()
					.getUserInfo();
			if (queue != null && queue.getUser() != null) {
				return userInfo.getEmailVerified() != queue.getUser().getEmailVerified();
			}
		}
		return false;
	}

	/**
	 * data is the holder's user data: the session-only string tag or an ItemState; a null response
	 * or null data is ignored.
	 */
	public void handleSubscribeResponse(
			com.belrazo.proto.BelrazoMessages.Response response,
			com.belrazo.proto.BelrazoMessages.OfflineRequest request, Object data) {
		if (response == null || data == null) {
			return;
		}

		// Any string other than the session-only tag is ignored as well.
		if (data instanceof String) {
			if (((String) data).equals("SUBSCRIBESESSIONONLY") && response.hasData()) {
				if (response.getData().hasSession()) {
					com.belrazo.proto.BelrazoMessages.SessionInfo session = response
							.getData().getSession();
					if (session != null) {
						if (session.hasBoardId()) {
							app.getWebsocketManager().notifyListeners(
									session.getBoardId(), session);
						}
					}
				}
			}

			return;
		}

		// Any non-string user data must be an ItemState, as the cast requires.
		ItemState itemState = (ItemState) data;

		// On failure the requester gets the error response, and for a selected item subscribeGroup
		// is called again for its id.
		if (response.getStatus() != com.belrazo.proto.BelrazoMessages.ResponseCode.RESPONSE_SUCCESS) {
			if (itemState.getPayload() != null) {
				itemState.getPayload().onResultUpdated(
						itemState.getName(), response);

				if (itemState.isSelected()) {
					subscribeGroup(itemState.getName());
				}
			}
		} else {
			// With a cached queue the response is merged into it; otherwise a full update creates
			// the queue, which is then looked up again.
			OfflineRequestQueue queue = app.getWebsocketManager().getQueue(
					itemState.getName());

			if (queue != null) {
				app.getWebsocketManager().partialUpdate(itemState.getName(),
						response.getData());
			} else {
				app.getWebsocketManager().fullUpdate(itemState.getName(),
						response.getData());

				queue = app.getWebsocketManager().getQueue(itemState.getName());
			}

			// Only selected items, which subscribeGroup creates, are recorded as groups; an
			// org-type group also becomes the stored org.
			if (itemState.isSelected()) {
				if (queue.getGroup().getType() == com.belrazo.proto.BelrazoMessages.GroupType.GROUP_TYPE_ORG) {
					org = queue.getGroup();
					orgId = org.getId();
				}
				subscribedGroupIds.add(itemState.getName());
			}

			if (response.hasSessionPayload()) {
				com.belrazo.proto.BelrazoMessages.SessionInfo session = response
						.getData().getSession();
				if (session != null) {
					if (session.hasBoardId()) {
						app.getWebsocketManager().notifyListeners(
								session.getBoardId(), session);
					}
				}
			}

			// Order of callbacks: the requester gets onQueueCleared, then every other board
			// listener gets onQueueUpdated, then the requester gets onQueueUpdated last.
			if (itemState.getPayload() != null) {
				itemState.getPayload().onQueueCleared(itemState.getName(),
						queue);

			}

			Set<OfflineCallback> entryListeners = app
					.getWebsocketManager().getBoardListeners(itemState.getName());
			if (entryListeners != null) {
				Iterator<OfflineCallback> itr = entryListeners
						.iterator();
				while (itr.hasNext()) {
					OfflineCallback listener = itr.next();
					// Skip the requester's own callback, it is notified below
					if (itemState.getPayload() != null
							&& itemState.getPayload() == listener) {
						continue;
					}

					listener.onQueueUpdated(itemState.getName(), queue);
				}
			}

			if (itemState.getPayload() != null) {
				itemState.getPayload().onQueueUpdated(itemState.getName(),
						queue);
			}
		}
	}

	/**
	 * Null user data, as from an unsubscribe group request, is ignored. The subscription is
	 * handled before any chained callback is given the same user data.
	 */
	@Override
	public void onResponse(com.belrazo.proto.BelrazoMessages.Response response,
			com.belrazo.proto.BelrazoMessages.OfflineRequest request, Object data) {

		if (data != null) {
			CallbackHolder holder = (CallbackHolder) data;
			handleSubscribeResponse(response, request, holder.getUserData());

			// Dispatch to the callback held by the holder
			if (holder.getCallback() != null) {
				holder.getCallback().onResponse(response, request,
						holder.getUserData());
			}
		}
	}

	public void updateBoard(boolean ifNeeded, OfflineRequestQueue queue) {
		app.getWebsocketManager().updateBoard(ifNeeded, queue);
	}

	/**
	 * HashSet order is unspecified, so the "first" board is any subscribed one; null when none is
	 * subscribed or it has no cached queue.
	 */
	public OfflineRequestQueue getFirstSubscribedBoard() {
		OfflineRequestQueue queue = null;
		if (subscribedBoardIds.size() == 0) {
			return null;
		}

		Iterator<String> itr = subscribedBoardIds.iterator();
		String id = itr.next();
		queue = app.getWebsocketManager().getQueue(id);
		return queue;
	}

	public com.belrazo.proto.BelrazoMessages.SessionInfo.Builder getCurrentBoard() {
		return currentBoard;
	}

	/**
	 * Registers the listener and returns the cached queue, but records no id and sends no request,
	 * unlike subscribeBoard; offline or a null id returns null.
	 */
	public OfflineRequestQueue getSubscribedBoard(String id,
			OfflineCallback eventListener) {
		OfflineRequestQueue queue = null;
		if (!app.isOnline() || id == null) {
			log.error("user statue=" + app.getUserState() + ", board id=" + id);
			return queue;
		}

		queue = app.getWebsocketManager().subscribeBoard(id, eventListener);
		return queue;
	}

	/**
	 * Removes only the listener; subscribedBoardIds and the server subscription stay as they are.
	 */
	public void removeBoardListener(String id, OfflineCallback listener) {
		if (id == null || listener == null) {
			return;
		}
		app.getWebsocketManager().unsubscribeBoard(id, listener);
	}

	public void removeListener(OfflineCallback listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	public void addListener(OfflineCallback listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	/**
	 * Skips a null id, a confirmed group and the offline state. Because the id is recorded only
	 * when a success response arrives, two calls before that both send a request.
	 */
	public void subscribeGroup(String id) {
		if (id == null) {
			return;
		}

		if (subscribedGroupIds.contains(id)) {
			return;
		}

		if (!app.isOnline()) {
			return;
		}

		OfflineRequestQueue queue = app.getWebsocketManager().getQueue(id);

		com.belrazo.proto.BelrazoMessages.GroupInfo.Builder builder = com.belrazo.proto.BelrazoMessages.GroupInfo
				.newBuilder();
		builder.setId(id);
		boolean isInCache = false;

		// The cached group's last-modified time is sent, or 0 when nothing is cached.
		if (queue != null) {
			builder.setLastModified(queue.getGroup().getLastModified());
			isInCache = true;
		} else {
			builder.setLastModified(0L);
		}
		ItemState item = new ItemState(id, isInCache, null);
		item.setSelected(true);
		com.belrazo.proto.BelrazoMessages.CachedObject.Builder eventRequestBuilder = com.belrazo.proto.BelrazoMessages.CachedObject
				.newBuilder();
		eventRequestBuilder.setGroupInfo(builder.build());
		CallbackHolder holder = new CallbackHolder(null, item);
		app.getWebsocketClient().sendRequest(
				com.belrazo.proto.BelrazoMessages.RequestType.GROUP_REQUEST_SUBSCRIBE,
				eventRequestBuilder.build(), null, null, null,
				BoardSubscriptionManager.this, holder);
	}

	/**
	 * Acts only on confirmed ids; the cached group is removed even offline, while the server is
	 * told only when online.
	 */
	public void unsubscribeGroup(String id) {
		if (id == null) {
			return;
		}

		if (!subscribedGroupIds.contains(id)) {
			return;
		}

		subscribedGroupIds.remove(id);

		app.getWebsocketManager().removeGroup(id);
		if (app.isOnline()) {
			com.belrazo.proto.BelrazoMessages.GroupInfo.Builder builder = com.belrazo.proto.BelrazoMessages.GroupInfo
					.newBuilder();
			builder.setId(id);
			com.belrazo.proto.BelrazoMessages.CachedObject.Builder eventRequestBuilder = com.belrazo.proto.BelrazoMessages.CachedObject
					.newBuilder();
			eventRequestBuilder.setGroupInfo(builder.build());
			app.getWebsocketClient().sendRequest(
					com.belrazo.proto.BelrazoMessages.RequestType.GROUP_REQUEST_UNSUBSCRIBE,
					eventRequestBuilder.build(), null, null, null,
					BoardSubscriptionManager.this, null);
		}
	}

	/**
	 * Listeners hear about a group only when it has no cached queue or is a team group; from
	 * handleEvent the queue was just partially updated, so it may already exist.
	 */
	public void dispatchGroupEvent(com.belrazo.proto.BelrazoMessages.CachedObject event, String id) {
		if (id == null) {
			return;
		}
		OfflineRequestQueue queue = app.getWebsocketManager().getQueue(id);
		if (queue == null
				|| queue.getGroup().getType() == com.belrazo.proto.BelrazoMessages.GroupType.GROUP_TYPE_TEAM) {
			Iterator<OfflineCallback> itr = listeners.iterator();
			while (itr.hasNext()) {
				OfflineCallback listener = itr.next();
				listener.onBoardUpdated(id, event);
			}
		}

	}

	/**
	 * Reconciles subscriptions with the cached user's group list; unlike initGroups it does not
	 * require the member role.
	 */
	public void syncGroups() {
		OfflineRequestQueue queue = app.getUserSession().getUserInfo();
		if (queue == null || queue.getUser() == null) {
			return;
		}

		// A copy of the confirmed ids, so the checks below see the state before unsubscribeGroup
		// changes the set.
		Set<String> removedIds = new HashSet<String>();
		for (String id : subscribedGroupIds) {
			removedIds.add(id);
		}

		if (queue.getUser().getGroupsCount() > 0) {
			Iterator<com.belrazo.proto.BelrazoMessages.UserGroup> itr = queue
					.getUser().getGroupsList().iterator();

			while (itr.hasNext()) {
				com.belrazo.proto.BelrazoMessages.UserGroup group = itr
						.next();
				boolean removed = group.getRemoved();
				String gid = group.getGroupInfo().getId();
				// Example: confirmed {A} with list [A removed, B kept, C an org invite]
				// unsubscribes A, subscribes B and raises onGroupStatusChanged for C.
				if (!removed
						&& group.getGroupInfo().getType() == com.belrazo.proto.BelrazoMessages.GroupType.GROUP_TYPE_ORG
						&& group.getRole() == com.belrazo.proto.BelrazoMessages.GroupUserStatus.GROUP_INVITED) {
					app.onGroupStatusChanged();
				} else if (removedIds.contains(gid)) {
					if (removed) {
						unsubscribeGroup(gid);
					}
				} else {
					if (!removed) {
						subscribeGroup(gid);
					}
				}
			}
		}
	}

	/**
	 * Reads the user queue by user id and clears confirmed ids first; orgId keeps its earlier
	 * value when no member org group is found.
	 */
	public void initGroups(boolean subscribeAll) {
		log.debug("Data Throughput: initGroups, subscribe to server ["
				+ subscribeAll + "]");

		subscribedGroupIds.clear();

		OfflineRequestQueue queue = app.getWebsocketManager().getQueue(
				app.getUserSession().getUserId());
		if (queue != null) {
			if (queue.getUser().getGroupsCount() > 0) {
				log.debug("Data Throughput: initGroups, group count in user object ["
						+ queue.getUser().getGroupsCount() + "]");

				Iterator<com.belrazo.proto.BelrazoMessages.UserGroup> itr = queue
						.getUser().getGroupsList().iterator();
				while (itr.hasNext()) {
					com.belrazo.proto.BelrazoMessages.UserGroup group = itr.next();
					if (group.getRemoved()) {
						continue;
					}

					if (group.getGroupInfo().getType() == com.belrazo.proto.BelrazoMessages.GroupType.GROUP_TYPE_ORG
							&& group.getRole() == com.belrazo.proto.BelrazoMessages.GroupUserStatus.GROUP_INVITED) {
						app.onGroupStatusChanged();
						continue;
					}

					if (group.getRole() != com.belrazo.proto.BelrazoMessages.GroupUserStatus.GROUP_MEMBER) {
						continue;
					}

					String gid = group.getGroupInfo().getId();

					if (group.getGroupInfo().getType() == com.belrazo.proto.BelrazoMessages.GroupType.GROUP_TYPE_ORG) {
						orgId = gid;
						// Without subscribeAll nothing is subscribed and the loop stops at the
						// first member org group, so for [team T, org O, team U] only orgId
						// becomes O; with it, T, O and U are all subscribed.
						if (!subscribeAll) {
							break;
						}
					}

					if (!subscribeAll) {
						continue;
					}

					subscribeGroup(gid);
				} // while
			} // if

			// get the cached org info
			if (StringUtils.isNotEmpty(orgId)) {
				// The org snapshot is refreshed only if the org's queue is cached; otherwise it
				// keeps its previous value.
				queue = app.getWebsocketManager().
						getQueue(orgId);
				if (queue != null) {
					org = queue.getGroup();
				}
			}
		} // if
	}

	/**
	 * Each group of the cached user's list is unsubscribed, then the ids left are cleared.
	 */
	public void clearGroups() {
		org = null;
		orgId = null;

		// unsubscribeGroup skips ids that are not confirmed, so only subscribed groups reach the
		// server.
		OfflineRequestQueue queue = app.getUserSession().getUserInfo();
		if (queue != null) {
			Iterator<com.belrazo.proto.BelrazoMessages.UserGroup> itr = queue
					.getUser().getGroupsList().iterator();
			while (itr.hasNext()) {
				com.belrazo.proto.BelrazoMessages.UserGroup group = itr.next();
				if (group.getRemoved()) {
					continue;
				}
				String gid = group.getGroupInfo().getId();
				unsubscribeGroup(gid);
			}
		}
		subscribedGroupIds.clear();
	}

	/**
	 * Returns the group held by whatever queue is cached under the given id, or null for an empty
	 * id or no cached queue.
	 */
	public com.belrazo.proto.BelrazoMessages.GroupInfo getBoardOrg(String boardId) {
		com.belrazo.proto.BelrazoMessages.GroupInfo queryOrg = null;
		if (StringUtils.isEmpty(boardId)) {
			return queryOrg;
		}
		OfflineRequestQueue queue = app.getWebsocketManager()
				.getQueue(boardId);
		if (queue != null) {
			queryOrg = queue.getGroup();
		}
		return queryOrg;
	}

	/**
	 * The group whose id is groupId, as its cached queue holds it; null for an empty id or a
	 * group not loaded.
	 */
	public com.belrazo.proto.BelrazoMessages.GroupInfo findGroup(String groupId) {
		return getBoardOrg(groupId);
	}

	/**
	 * Prefers the live cached org group, and falls back to the stored snapshot when orgId is null
	 * or not cached.
	 */
	public com.belrazo.proto.BelrazoMessages.GroupInfo getOrg() {
		if (orgId != null) {
			OfflineRequestQueue queue = app.getWebsocketManager().getQueue(
					orgId);
			if (queue != null) {
				return queue.getGroup();
			}
		}
		return org;
	}

    public String getOrgId() {
        return orgId;
    }

}
