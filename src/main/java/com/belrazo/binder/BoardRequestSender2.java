package com.belrazo.binder;

import java.util.List;
import java.util.Vector;

import com.belrazo.binder.offline.ObjectCacheManager;
import com.belrazo.binder.reactor.ResponseCallback;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.RequestItem;
import com.belrazo.proto.BelrazoMessages.UserInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends board and user change requests over the session's WebsocketManager. Every public method
 * follows one pattern: check the connection, wrap the given BoardInfo or UserInfo in a
 * OfflineRequest, and return whatever sendRequest returns. `session` is inherited from
 * BoardRequestSender, and nothing in this class assigns it.
 */
public class BoardRequestSender2 extends BoardRequestSender {
    /**
     * One logger for all instances; every call on it records the user state at the moment a
     * request is refused for the connection check.
     */
    private final static Logger log = LoggerFactory.getLogger(BoardRequestSender2.class);


    /**
     * Hands binderManager to BoardRequestSender and sets nothing itself; every method below
     * dereferences the inherited session, so the superclass must have made it available before any
     * request is sent.
     */
    public BoardRequestSender2(BinderManager binderManager) {
        super(binderManager);
    }

    /**
     * Sends BOARD_REQUEST_UPDATE_BOARD with no request items. The int is whatever sendRequest
     * returns, or 10102 when the check fails, so callers can tell a refusal from a sent request
     * only by the value.
     */
    public int updateBoard(BoardInfo binderInfo) {
        int result;
        // Read before the check only so that a refusal can be logged; the check itself asks the
        // session, not this local value.
        UserState userState = session.getUserState();
        // This gate differs from the one in sendPageDelete, which compares the state to
        // USER_STATE_ONLINE and refuses with 10103 instead.
        if ((!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            // Nothing is built or sent on this path. Every CachedObject-based method in this class
            // returns this same 10102 when refused.
            result = 10102;
        } else {
            // A new builder on each call, so nothing from an earlier request carries over; only
            // the board field is set before build.
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            // Fetched from the session on each call instead of being kept in a field, so the
            // manager the session holds at call time is the one used.
            ObjectCacheManager wsManager = session.getWebsocketManager();
            // The null third argument means the update goes out with no request items.
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_UPDATE_BOARD, requestBuilder.build(), null);
        }
        return result;
    }

    /**
     * Same flow as updateBoard under BOARD_REQUEST_CREATE_PAGE; the BoardInfo is the whole payload
     * and no items are attached.
     */
    public int createPage(BoardInfo binderInfo) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_CREATE_PAGE, requestBuilder.build(), null);
        }
        return  result;
    }

    /**
     * Sends no request items; it gives the same result as calling the two-argument form with a
     * null list.
     */
    public int updatePage(BoardInfo binderInfo) {
        return updatePage(binderInfo, null);
    }

    /**
     * ritems is passed to sendRequest as given, whether null, empty or filled, and this method
     * adds nothing to it; the push-off flag is not available on this path.
     */
    public int updatePage(BoardInfo binderInfo, List<RequestItem> ritems) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_UPDATE_PAGE, requestBuilder.build(), ritems);
        }
        return result;
    }

    /**
     * Unlike deletePagesRequest further down, this delete goes through the ObjectCacheManager with
     * the caller's items, uses the isOnlineOrConnected gate, and takes no callback.
     */
    public int deletePage(BoardInfo binderInfo, List<RequestItem> ritems) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_DELETE_PAGE, requestBuilder.build(), ritems);
        }
        return result;
    }

    /**
     * Uses the four-argument sendRequest: pushNotificationOff is passed as its own argument
     * instead of being turned into a request item, as createComment and the upload methods do.
     */
    public int createPageElement(BoardInfo binderInfo, List<BelrazoMessages.RequestItem> ritems, boolean pushNotificationOff) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected()) ) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_CREATE_PAGE_ELEMENT, requestBuilder.build(), ritems, pushNotificationOff);
        }
        return result;
    }

    /**
     * Passes false for pushNotificationOff, so the three-argument form runs with the push-off flag
     * unset.
     */
    public int updatePageElement(BoardInfo binderInfo, List<RequestItem> ritems) {
        return updatePageElement(binderInfo, ritems, false);
    }

    /**
     * Same shape as createPageElement under BOARD_REQUEST_UPDATE_PAGE_ELEMENT; the caller's items
     * and the push flag both reach sendRequest unchanged.
     */
    public int updatePageElement(BoardInfo binderInfo, List<RequestItem> ritems, boolean pushNotificationOff) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_UPDATE_PAGE_ELEMENT, requestBuilder.build(), ritems, pushNotificationOff);
        }
        return result;
    }

    /**
     * Sends no request items; it gives the same result as the two-argument form called with null.
     */
    public int deletePageElement(BoardInfo binderInfo) {
        return deletePageElement(binderInfo, null);
    }

    /**
     * The caller's list is forwarded unchanged to the three-argument sendRequest, so any flags
     * must already be in it.
     */
    public int deletePageElement(BoardInfo binderInfo, List<RequestItem> ritems) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_DELETE_PAGE_ELEMENT, requestBuilder.build(), ritems);
        }
        return result;
    }

    /**
     * BOARD_REQUEST_UPLOAD_PAGE_ELEMENT with the caller's items and the push flag as a separate
     * argument, the same shape as createPageElement.
     */
    public int uploadPageElement(BoardInfo binderInfo, List<RequestItem> ritems, boolean pushNotificationOff) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected()) ) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_UPLOAD_PAGE_ELEMENT, requestBuilder.build(), ritems, pushNotificationOff);
        }
        return result;
    }

    /**
     * Sends BOARD_REQUEST_CREATE_PAGE_GROUP with the BoardInfo only and a null item list.
     */
    public int createPageGroup(BoardInfo binderInfo) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_CREATE_PAGE_GROUP, requestBuilder.build(), null);
        }
        return result;
    }

    /**
     * Sends BOARD_REQUEST_UPDATE_PAGE_GROUP with the BoardInfo only and a null item list.
     */
    public int updatePageGroup(BoardInfo binderInfo) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_UPDATE_PAGE_GROUP, requestBuilder.build(), null);
        }
        return result;
    }

    /**
     * The plain page group delete, with no items. suppressFeed and deleteFilesAndPages send this
     * same request type, each with one extra item.
     */
    public int deletePageGroup(BoardInfo binderInfo) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_DELETE_PAGE_GROUP, requestBuilder.build(), null);
        }
        return result;
    }

    // Deletes a page group without generating a feed entry.
    public int suppressFeed(BoardInfo binderInfo) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            // A one-item list holding only the suppress-feed marker, with no value set. It is
            // built after the connection check, so a refused call builds nothing.
            Vector<RequestItem> reqs = new Vector<>();
            RequestItem.Builder ritemBuilder = RequestItem.newBuilder();
            ritemBuilder.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_SUPPRESS_FEED);
            reqs.add(ritemBuilder.build());

            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            // Same request type as deletePageGroup; the item list is the only thing that differs
            // between the two.
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_DELETE_PAGE_GROUP, requestBuilder.build(), reqs);
        }
        return result;
    }

    /**
     * Sends BOARD_REQUEST_UPDATE_PAGE_COMMENT with no items; unlike the create and upload comment
     * methods, it has no push-off option.
     */
    public int updatePageComment(BoardInfo binderInfo) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected()) ) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_UPDATE_PAGE_COMMENT, requestBuilder.build(), null);
        }
        return result;
    }

    /**
     * Sends BOARD_REQUEST_DELETE_PAGE_COMMENT with no items and no push-off option.
     */
    public int deletePageComment(BoardInfo binderInfo) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected()) ) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_DELETE_PAGE_COMMENT, requestBuilder.build(), null);
        }
        return result;
    }


    /**
     * The user methods fill the user field of the CachedObject instead of the board field. The
     * gate, the 10102 refusal and the null item list are the same as in the board methods.
     */
    public int updateUserName(UserInfo	 userInfo) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected()) ) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setUser(userInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.USER_REQUEST_UPDATE_NAME, requestBuilder.build(), null);
        }
        return result;
    }


    /**
     * Sends USER_REQUEST_UPDATE_PHONE with the UserInfo as the only payload.
     */
    public int updateUserPhone(UserInfo	 userInfo) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected()) ) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setUser(userInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.USER_REQUEST_UPDATE_PHONE, requestBuilder.build(), null);
        }
        return result;
    }


    /**
     * Sends USER_REQUEST_UPDATE_PICTURES with the UserInfo as the only payload.
     */
    public int updateUserPictures(UserInfo	 userInfo) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected()) ) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setUser(userInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.USER_REQUEST_UPDATE_PICTURES, requestBuilder.build(), null);
        }
        return result;
    }


    /**
     * Sends USER_REQUEST_UPLOAD_PROFILE_PICTURES with the UserInfo as the only payload and no
     * items.
     */
    public int uploadUserProfilePictures(UserInfo	 userInfo) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected()) ) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setUser(userInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.USER_REQUEST_UPLOAD_PROFILE_PICTURES, requestBuilder.build(), null);
        }
        return result;
    }

    /**
     * Sends USER_REQUEST_UPDATE_USER_BOARD; although the request is about a board, the payload is
     * a UserInfo in the user field.
     */
    public int updateUserBoard(UserInfo	 userInfo) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected()) ) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setUser(userInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.USER_REQUEST_UPDATE_USER_BOARD, requestBuilder.build(), null);
        }
        return result;
    }


    /**
     * When pushNotificationOff is false, ritems stays null and sendRequest gets null rather than
     * an empty list. For example, createComment(b, true) sends
     * [BOARD_REQUEST_PUSH_NOTIFICATION_OFF], and createComment(b, false) sends null.
     */
    public int createComment(BoardInfo binderInfo,boolean	pushNotificationOff ) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected()) ) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            // Left null by default; the list is created only when there is a flag to put in it.
            List<RequestItem> ritems = null;
            if (pushNotificationOff) {
                ritems = new Vector<>();
                RequestItem.Builder ritemBuilder = RequestItem.newBuilder();
                // The push-off item carries only its type, with no string value.
                ritemBuilder.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
                ritems.add(ritemBuilder.build());
            }

            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);


            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_CREATE_COMMENT, requestBuilder.build(), ritems);
        }
        return result;
    }

    /**
     * Same null-or-one-item pattern as createComment, under BOARD_REQUEST_UPLOAD_COMMENT.
     */
    public int uploadComment(BoardInfo binderInfo, boolean pushNotificationOff) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected()) ) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            List<RequestItem> ritems = null;
            if (pushNotificationOff) {
                ritems = new Vector<>();
                RequestItem.Builder ritemBuilder = RequestItem.newBuilder();
                ritemBuilder.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
                ritems.add(ritemBuilder.build());
            }

            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_UPLOAD_COMMENT, requestBuilder.build(), ritems);
        }
        return result;
    }

    /**
     * The only method here that calls the two-argument sendRequest, passing no items argument at
     * all rather than a null one.
     */
    public int deleteComment(BoardInfo binderInfo) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_DELETE_COMMENT, requestBuilder.build());
        }
        return result;
    }

    /**
     * Without a resource type, the list is null when pushNotificationOff is false and holds the
     * single push-off item when it is true.
     */
    public int uploadResource(BoardInfo binderInfo, boolean pushNotificationOff) {
        int result;
        UserState userState = session.getUserState();
        if ( (!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            List<RequestItem> ritems = null;
            if (pushNotificationOff) {
                ritems = new Vector<>();
                RequestItem.Builder ritemBuilder = RequestItem.newBuilder();
                ritemBuilder.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
                ritems.add(ritemBuilder.build());
            }

            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_UPLOAD_RESOURCE, requestBuilder.build(), ritems);
        }
        return result;
    }

    /**
     * The list starts empty rather than null because up to two items may go in. For example, (b,
     * "image", true) sends [PUSH_NOTIFICATION_OFF, RESOURCE_TYPE "image"], and (b, "", false)
     * sends an empty list, not null.
     */
    public int uploadResourceOfType(BoardInfo binderInfo, String resourceType, boolean pushNotificationOff) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected()) ) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            List<RequestItem> ritems = new Vector<>();
            if (pushNotificationOff) {
                RequestItem.Builder ritemBuilder = RequestItem.newBuilder();
                ritemBuilder.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
                ritems.add(ritemBuilder.build());
            }

            // An empty resourceType adds no item, so no empty string value is ever sent as a type.
            if(StringUtils.isNotEmpty(resourceType)){
                RequestItem.Builder ritemBuilder = RequestItem.newBuilder();
                ritemBuilder.setType(BelrazoMessages.RequestParamType.RESOURCE_REQUEST_RESOURCE_TYPE);
                ritemBuilder.setStringValue(resourceType);
                ritems.add(ritemBuilder.build());
            }
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_UPLOAD_RESOURCE, requestBuilder.build(), ritems);
        }
        return result;
    }

    /**
     * The resource type is fixed to "cover", which is never empty, so this sends the same request
     * as uploadResourceOfType(binderInfo, "cover", pushNotificationOff).
     */
    public int uploadCoverResource(BoardInfo binderInfo, boolean pushNotificationOff) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected()) ) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            List<RequestItem> ritems = new Vector<>();
            if (pushNotificationOff) {
                RequestItem.Builder ritemBuilder = RequestItem.newBuilder();
                ritemBuilder.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
                ritems.add(ritemBuilder.build());
            }

            // Declared after the if block has closed, so this ritemBuilder is a new variable and
            // not the one inside the block.
            RequestItem.Builder ritemBuilder = RequestItem.newBuilder();
            ritemBuilder.setType(BelrazoMessages.RequestParamType.RESOURCE_REQUEST_RESOURCE_TYPE);
            ritemBuilder.setStringValue("cover");
            ritems.add(ritemBuilder.build());

            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_UPLOAD_RESOURCE, requestBuilder.build(), ritems);
        }
        return result;
    }

    /**
     * Sends a list in both cases under BOARD_REQUEST_DELETE_RESOURCE: it is empty when
     * pushNotificationOff is false and holds one push-off item when it is true.
     */
    public int deleteResource(BoardInfo binderInfo, boolean pushNotificationOff) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected()) ) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            // Created up front, unlike the null-default lists in createComment and uploadResource,
            // so sendRequest never sees null from this method.
            List<RequestItem> ritems = new Vector<>();
            if (pushNotificationOff) {
                RequestItem.Builder ritemBuilder = RequestItem.newBuilder();
                ritemBuilder.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
                ritems.add(ritemBuilder.build());
            }

            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_DELETE_RESOURCE, requestBuilder.build(), ritems);
        }
        return result;
    }

    /**
     * Null-or-one-item push flag as in createComment, sent as BOARD_REQUEST_UPLOAD_PAGE_COMMENT.
     */
    public int uploadPageComment(BoardInfo binderInfo, boolean pushNotificationOff) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected()) ) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            List<RequestItem> ritems = null;
            if (pushNotificationOff) {
                ritems = new Vector<>();
                RequestItem.Builder ritemBuilder = RequestItem.newBuilder();
                ritemBuilder.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
                ritems.add(ritemBuilder.build());
            }

            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_UPLOAD_PAGE_COMMENT, requestBuilder.build(), ritems);
        }
        return result;
    }

    /**
     * Null-or-one-item push flag as in createComment, sent as BOARD_REQUEST_CREATE_PAGE_COMMENT.
     */
    public int createPageComment(BoardInfo binderInfo, boolean pushNotificationOff) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected()) ) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            List<RequestItem> ritems = null;
            if (pushNotificationOff) {
                ritems = new Vector<>();
                RequestItem.Builder ritemBuilder = RequestItem.newBuilder();
                ritemBuilder.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
                ritems.add(ritemBuilder.build());
            }

            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_CREATE_PAGE_COMMENT, requestBuilder.build(), ritems);
        }
        return result;
    }

    public int createTodo(BoardInfo binderInfo) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(RequestType.BOARD_REQUEST_CREATE_TODO, requestBuilder.build(), null);
        }
        return result;
    }

    /**
     * Sends BOARD_REQUEST_DELETE_TODO; nothing beyond the board payload is attached.
     */
    public int deleteTodo(BoardInfo binderInfo) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(RequestType.BOARD_REQUEST_DELETE_TODO, requestBuilder.build(), null);
        }
        return result;
    }

    /**
     * Sends BOARD_REQUEST_UPDATE_TODO with the board payload only.
     */
    public int updateTodo(BoardInfo binderInfo) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(RequestType.BOARD_REQUEST_UPDATE_TODO, requestBuilder.build(), null);
        }
        return result;
    }

    /**
     * Sends BOARD_REQUEST_UPDATE_TODO_REMINDER; any reminder value must already be inside
     * binderInfo.
     */
    public int updateTodoReminder(BoardInfo binderInfo) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(RequestType.BOARD_REQUEST_UPDATE_TODO_REMINDER, requestBuilder.build(), null);
        }
        return result;
    }

    /**
     * Sends BOARD_REQUEST_SET_TODO_DUE_DATE; the due date is not a parameter, so it must be set in
     * binderInfo.
     */
    public int setTodoDueDate(BoardInfo binderInfo) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(RequestType.BOARD_REQUEST_SET_TODO_DUE_DATE, requestBuilder.build(), null);
        }
        return result;
    }


    /**
     * Sends BOARD_REQUEST_CREATE_TODO_COMMENT. Unlike createComment, it has no push-off option.
     */
    public int createTodoComment(BoardInfo binderInfo) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(RequestType.BOARD_REQUEST_CREATE_TODO_COMMENT, requestBuilder.build(), null);
        }
        return result;

    }


    /**
     * Sends BOARD_REQUEST_SET_TODO_ASSIGNEE; the assignee travels only inside binderInfo.
     */
    public int setTodoAssignee(BoardInfo binderInfo) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(RequestType.BOARD_REQUEST_SET_TODO_ASSIGNEE, requestBuilder.build(), null);
        }
        return result;
    }


    /**
     * Sends BOARD_REQUEST_SET_TODO_COMPLETED; the completed state travels only inside binderInfo.
     */
    public int setTodoCompleted(BoardInfo binderInfo) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(RequestType.BOARD_REQUEST_SET_TODO_COMPLETED, requestBuilder.build(), null);
        }
        return result;
    }


    /**
     * Sends BOARD_REQUEST_UPDATE_TODO_ATTACHMENT with the board payload only.
     */
    public int updateTodoAttachment(BoardInfo binderInfo) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(RequestType.BOARD_REQUEST_UPDATE_TODO_ATTACHMENT, requestBuilder.build(), null);
        }
        return result;
    }

    /**
     * Items are an optional push-off item, then the CREATE_NEW_FILE item carrying fileName, sent
     * as BOARD_REQUEST_UPLOAD_PAGE. For example, (b, "notes.txt", false) sends [CREATE_NEW_FILE
     * "notes.txt"].
     */
    public int uploadNewFilePage(BoardInfo binderInfo, String fileName, boolean pushNotificationOff) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            List<RequestItem> ritems = new Vector<>();
            if (pushNotificationOff) {
                RequestItem.Builder ritemBuilder = RequestItem.newBuilder();
                ritemBuilder.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
                ritems.add(ritemBuilder.build());
            }

            // Added on every call, with no empty check on fileName, unlike resourceType in
            // uploadResourceOfType.
            RequestItem.Builder ritemBuilder = RequestItem.newBuilder();
            ritemBuilder.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_CREATE_NEW_FILE);
            ritemBuilder.setStringValue(fileName);
            ritems.add(ritemBuilder.build());

            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_UPLOAD_PAGE, requestBuilder.build(), ritems);
        }
        return result;
    }


    /**
     * Sends BOARD_REQUEST_PIN with the board payload and no items; what is pinned is decided
     * entirely by binderInfo.
     */
    public int pin(BoardInfo binderInfo) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(RequestType.BOARD_REQUEST_PIN, requestBuilder.build(), null);
        }
        return result;
    }

    /**
     * Deletes page groups together with the pages in them: the page group delete carries the
     * DELETE_FOLDER_RECURSIVELY item, where deletePageGroup sends none.
     */
    public int deleteFilesAndPages(BoardInfo binderInfo) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            // The list always holds exactly this one flag; this method has no push-off option.
            List<RequestItem> ritems = new Vector<>();
            RequestItem.Builder ritemBuilder = RequestItem.newBuilder();
            ritemBuilder.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_DELETE_FOLDER_RECURSIVELY);
            ritems.add(ritemBuilder.build());

            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_DELETE_PAGE_GROUP, requestBuilder.build(), ritems);
        }
        return result;
    }

    /**
     * Uploads a resource into a folder: like uploadResource, with the folder path sent as the
     * resource type item, which the upload names as its destination folder, when it is not empty.
     */
    public int uploadResource(BoardInfo binderInfo, String insertPoint, boolean pushNotificationOff) {
        int result;
        UserState userState = session.getUserState();
        if ((!session.isOnlineOrConnected())) {
            log.error("user state=" + userState);
            result = 10102;
        } else {
            // Builds the same list as uploadResourceOfType, with insertPoint in place of
            // resourceType, so the two send identical requests for the same arguments. For
            // example, (b, "folderA", true) yields [PUSH_NOTIFICATION_OFF, RESOURCE_TYPE
            // "folderA"].
            List<RequestItem> ritems = new Vector<>();
            if (pushNotificationOff) {
                RequestItem.Builder ritemBuilder = RequestItem.newBuilder();
                ritemBuilder.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
                ritems.add(ritemBuilder.build());
            }
            if (StringUtils.isNotEmpty(insertPoint)) {
                RequestItem.Builder ritemBuilder = RequestItem.newBuilder();
                ritemBuilder.setType(BelrazoMessages.RequestParamType.RESOURCE_REQUEST_RESOURCE_TYPE);
                ritemBuilder.setStringValue(insertPoint);
                ritems.add(ritemBuilder.build());
            }

            CachedObject.Builder requestBuilder = CachedObject.newBuilder();
            requestBuilder.setBoard(binderInfo);

            ObjectCacheManager wsManager = session.getWebsocketManager();
            result = wsManager.sendRequest(BelrazoMessages.RequestType.BOARD_REQUEST_UPLOAD_RESOURCE, requestBuilder.build(), ritems);
        }
        return result;
    }

    /**
     * Adds the board's members through the invite request. sendEmail is the opposite of the
     * invite's emailOff flag.
     */
    public int requestMembers(BoardInfo board, String message, ResponseCallback callback,
            Object context_data, boolean pushOff, boolean sendEmail, boolean addDirectly) {
        // Only the email flag is inverted; pushOff and addDirectly pass through unchanged. For
        // example, sendEmail=true reaches inviteToBoardWithOptions as false. The connection check,
        // if any, belongs to the inherited method.
        return inviteToBoardWithOptions(board, message, callback, context_data, pushOff,
                !sendEmail, addDirectly);
    }

    /**
     * Deletes the board's pages through the socket, with the reply going to the callback.
     */
    public int deletePagesRequest(BoardInfo board, ResponseCallback callback, Object context_data) {
        // pushOff is false, so sendPageDelete attaches no RequestParam list at all.
        return sendPageDelete(board, callback, context_data, false);
    }

    /**
     * Deletes pages moved elsewhere in the same board; the move was the change members are told
     * about, so the delete is sent with push notification off.
     */
    public int deletePagesMoved(BoardInfo board, ResponseCallback callback, Object context_data) {
        // pushOff is true, so sendPageDelete attaches the single PUSH_NOTIFICATION_OFF param.
        return sendPageDelete(board, callback, context_data, true);
    }

    /**
     * Shared by both page-delete entry points. It returns 10103, not 10102, when refused, and
     * otherwise the value from the websocket client's send, so callers of these two methods check
     * for a different refusal code than callers of the CachedObject-based methods.
     */
    private int sendPageDelete(BoardInfo board, ResponseCallback callback, Object context_data,
            boolean pushOff) {
        int action_id;
        UserState user_state = this.session.getUserState();
        // Strict equality with USER_STATE_ONLINE: any other state value is refused here.
        if (user_state != UserState.USER_STATE_ONLINE) {
            log.error("user state=" + user_state);
            action_id = 10103;
        } else {
            // Stays null when pushOff is false, so send receives null rather than an empty vector.
            Vector<BelrazoMessages.RequestParam> vrp = null;
            if (pushOff) {
                vrp = new Vector<BelrazoMessages.RequestParam>();
                BelrazoMessages.RequestParam.Builder rpb = BelrazoMessages.RequestParam.newBuilder();
                rpb.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
                vrp.add(rpb.build());
            }
            // This path wraps the board in a RequestObject instead of a CachedObject and bypasses
            // the ObjectCacheManager entirely.
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);
            // Both nulls are left unfilled by this call, vrp goes in the fifth position, and
            // callback and context_data are passed to the client along with the request.
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_DELETE_PAGE,
                    bb.build(),
                    null,
                    null,
                    vrp,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Marks the board as a conversation and sends it as a board update.
     */
    public int setConversation(BoardInfo board, ResponseCallback callback, Object context_data) {
        // toBuilder produces a modified copy, so the caller's board is left unchanged. The copy,
        // with isConversation set to true, goes to the inherited three-argument updateBoard, not
        // the one-argument updateBoard above.
        return updateBoard(board.toBuilder().setIsConversation(true).build(), callback, context_data);
    }

    /**
     * Sends an agent request that lists a folder; the agent request travels in the FolderInfo.
     */
    public int sendRequest(BelrazoMessages.AgentRequest agentRequest, ResponseCallback callback, Object context_data) {
        // The FolderInfo carries only the agent request, with no other field set; callback and
        // context_data are forwarded unchanged to the inherited listFolder.
        BelrazoMessages.FolderInfo.Builder folder = BelrazoMessages.FolderInfo.newBuilder();
        folder.setAgent(agentRequest);
        return listFolder(folder.build(), callback, context_data);
    }

    /**
     * Sends an agent request that imports a file into the board; the agent request travels in the
     * FolderInfo next to the board.
     */
    public int sendRequest(BoardInfo board, BelrazoMessages.AgentRequest agentRequest, ResponseCallback callback, Object context_data) {
        // Because the second argument is a FolderInfo, this resolves to the inherited
        // uploadResource that takes a callback and context, not to either uploadResource overload
        // declared in this class.
        BelrazoMessages.FolderInfo.Builder folder = BelrazoMessages.FolderInfo.newBuilder();
        folder.setAgent(agentRequest);
        return uploadResource(board, folder.build(), callback, context_data);
    }
}
