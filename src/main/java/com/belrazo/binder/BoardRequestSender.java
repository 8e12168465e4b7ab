package com.belrazo.binder;

import com.google.protobuf.InvalidProtocolBufferException;
import com.belrazo.binder.reactor.ResponseCallback;
import com.belrazo.binder.util.CryptoUtils;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class send all the board request.
 *
 */
public class BoardRequestSender {
    /**
     * debug logger
     */
    private static final Logger logger = LoggerFactory.getLogger(BoardRequestSender.class);

    /**
     * session object by linking
     */
    protected BinderManager session = null;

    /**
     * Constructor
     *
     * @param session object
     */
    public BoardRequestSender(BinderManager session) {
        // The session is stored without a null check. Every request method dereferences it and
        // then its websocket client, so a null session surfaces as a NullPointerException on the
        // first call rather than here. The field is protected and not final, and each call reads
        // it anew.
        this.session = session;
    }

    /**
     * Send entering user board request
     *
     * @param user          UserInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as user object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int enterUserBoard(BelrazoMessages.UserInfo user,
            ResponseCallback callback, Object context_data) {
        int action_id;
        // The state is read once, and both the comparison and the log use that same value.
        UserState user_state = this.session.getUserState();
        // Requests go out only when the state is exactly USER_STATE_ONLINE. Otherwise nothing is
        // built or sent, the state is logged, and 10103 is returned in place of an action id. This
        // method never invokes the callback on that path, so a caller must treat that return value
        // itself as the failure. Most methods below use this same exact comparison.
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder b2 = BelrazoMessages.RequestObject.newBuilder();
            b2.setUser(user);

            // send takes, in order: the request type, a RequestObject, a SessionInfo, a
            // FolderInfo, a list of RequestParam, the callback and context_data. Slots a request
            // does not use are passed as null. Every method in this class follows this layout, so
            // keep the positions when adding a request.
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.USER_REQUEST_UPDATE_USER_BOARD_ENTER,
                    b2.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send creating board request
     *
     * @param board         BoardInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int createBoard(BelrazoMessages.BoardInfo board,
            ResponseCallback callback, Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        // This guard asks session.isOnline() rather than comparing the state with
        // USER_STATE_ONLINE. The states it lets through are whatever isOnline() accepts, which
        // need not match the exact check used by deleteBoard and most other methods. user_state is
        // read only for the log line.
        if (this.session.isOnline() == false) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);

            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_CREATE,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send updating board request
     *
     * @param board         BoardInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int updateBoard(
            BelrazoMessages.BoardInfo board,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        // The guard is session.isOnline(); user_state is read only so the log can show it.
        if (this.session.isOnline() == false) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);

            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_UPDATE,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send updating user board request
     *
     * @param user          UserInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int updateUserBoard(BelrazoMessages.UserInfo user,
                               ResponseCallback callback,
                               Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        // The guard is session.isOnline(), as in createBoard, rather than the exact state
        // comparison used by enterUserBoard.
        if (this.session.isOnline() == false) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setUser(user);

            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.USER_REQUEST_UPDATE_USER_BOARD,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send updating board request by suppressing timeline
     *
     * @param board         BoardInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int updateBoardSuppressFeed(
            BelrazoMessages.BoardInfo board,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        // This uses the isOnline() guard like updateBoard, not the exact USER_STATE_ONLINE
        // comparison. user_state only feeds the log.
        if (this.session.isOnline() == false) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            // The request type is the same as in updateBoard. The only difference in the request
            // is this single SUPPRESS_FEED param, which carries a type and no value, so the list
            // always holds exactly one entry.
            Vector<BelrazoMessages.RequestParam> vrp = new Vector<BelrazoMessages.RequestParam>();

            BelrazoMessages.RequestParam.Builder rpb = BelrazoMessages.RequestParam.newBuilder();
            rpb.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_SUPPRESS_FEED);
            vrp.add(rpb.build());

            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);

            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_UPDATE,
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
     * Send duplicating board request
     *
     * @param user          UserInfo object
     * @param board         BoardInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int duplicateBoard(
            BelrazoMessages.UserInfo user,
            BelrazoMessages.BoardInfo board,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        // The guard is session.isOnline(); user_state appears only in the log message.
        if (this.session.isOnline() == false) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            // Board and user are separate fields of the request object, so the order of the two
            // setters does not change what is sent.
            bb.setBoard(board);
            bb.setUser(user);

            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_DUPLICATE,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send copy pages request
     *
     * @param user                 UserInfo object
     * @param board                BoardInfo object
     * @param insert_point         pages insert from the given page
     * @param callback             ResponseCallback object
     * @param context_data         custom object such as board object, which will be
     *                             returned in ResponseCallback
     * @return                     message action id
     */
    public int copyPages(BelrazoMessages.UserInfo user,
                         BelrazoMessages.BoardInfo board,
                         boolean withComments,
                         String insert_point,
                         String target_folder,
                         ResponseCallback callback,
                         Object context_data) {

        // The arguments are matched by position. The copy always keeps annotations and sets no new
        // file name. This method's target_folder fills the insert_point slot and its insert_point
        // fills the target_file slot. So insert_point is sent as
        // RESOURCE_UPLOAD_RESOURCE_INSERT_POINT and target_folder as
        // RESOURCE_UPLOAD_RESOURCE_INSERT_POINT_END. Reordering either parameter list changes
        // which value lands in which param.
        return copyPagesWithOptions(user, board, withComments, true, null,
                target_folder, callback, context_data, insert_point);
    }

    /**
     * Send copy pages request with some options
     *
     * @param user                 UserInfo object
     * @param board                BoardInfo object
     * @param withAnnotations      copy with annotations
     * @param insert_point         insert point end
     * @param newFileName          new file name
     * @param callback             ResponseCallback object
     * @param context_data         custom object such as board object, which will be
     *                             returned in ResponseCallback
     * @return                     message action id
     */
    public int copyPagesWithOptions(BelrazoMessages.UserInfo user,
                                    BelrazoMessages.BoardInfo board,
                                    boolean withComments,
                                    boolean withAnnotations,
                                    String newFileName,
                                    String insert_point,
                                    ResponseCallback callback,
                                    Object context_data,
                                    String target_file) {
        int action_id;
        UserState user_state = this.session.getUserState();
        // This uses the exact state comparison, so copyPages, which delegates here, is guarded the
        // same way.
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder b2 = BelrazoMessages.RequestObject.newBuilder();
            b2.setUser(user);
            b2.setBoard(board);
            // Params are appended in a fixed order: with comments, without annotations, insert
            // point, insert point end, new file name. The list is never null here and goes out
            // empty when no option applies.
            Vector<BelrazoMessages.RequestParam> vrp = new Vector<BelrazoMessages.RequestParam>();
            if (withComments) {
                BelrazoMessages.RequestParam.Builder rpb = BelrazoMessages.RequestParam.newBuilder();
                rpb.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_COPY_PAGES_WITH_COMMENTS);
                vrp.add(rpb.build());
            }

            // Annotations are copied by default. A param is added only to turn them off, which is
            // the reverse of the comments flag above, where true adds the param.
            if (! withAnnotations) {
                BelrazoMessages.RequestParam.Builder rpb = BelrazoMessages.RequestParam.newBuilder();
                rpb.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_COPY_PAGES_WITHOUT_ANNOTATIONS);
                vrp.add(rpb.build());
            }

            // Insert point
            if (target_file != null && target_file.length() > 0) {
                // This runs only for a target_file of one or more characters. A string of spaces
                // passes the length test and is sent as it stands.
                BelrazoMessages.RequestParam.Builder rpb =
                        BelrazoMessages.RequestParam.newBuilder();
                rpb.setType(BelrazoMessages.RequestParamType.RESOURCE_UPLOAD_RESOURCE_INSERT_POINT);
                rpb.setValue(target_file);
                vrp.add(rpb.build());
            }

            // Insert point end
            if (insert_point != null && insert_point.length() > 0) {
                // The same length rule applies as for target_file: null and "" are left out,
                // anything else is sent verbatim as the insert point end.
                BelrazoMessages.RequestParam.Builder rpb =
                        BelrazoMessages.RequestParam.newBuilder();
                rpb.setType(BelrazoMessages.RequestParamType.RESOURCE_UPLOAD_RESOURCE_INSERT_POINT_END);
                rpb.setValue(insert_point);
                vrp.add(rpb.build());
            }

            // New file name
            if (StringUtils.isNotEmpty(newFileName)) {
                // Unlike the two insert points, the new file name is filtered through
                // StringUtils.isNotEmpty, so whatever that helper rejects is left out.
                BelrazoMessages.RequestParam.Builder rpb = BelrazoMessages.RequestParam.newBuilder();
                rpb.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_NEW_FILE_NAME);
                rpb.setValue(newFileName);
                vrp.add(rpb.build());
            }

            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_COPY_PAGES,
                    b2.build(),
                    null,
                    null,
                    vrp,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send deleting board request
     *
     * @param board             BoardInfo object
     * @param callback          ResponseCallback object
     * @param context_data      custom object such as board object, which will be
     *                          returned in ResponseCallback
     * @return                  message action id
     */
    public int deleteBoard(BelrazoMessages.BoardInfo board,
            ResponseCallback callback, Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);

            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_DELETE,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send deleting board request, optionally with push notification off
     *
     * @param board             BoardInfo object
     * @param callback          ResponseCallback object
     * @param context_data      custom object such as board object, which will be
     *                          returned in ResponseCallback
     * @return                  message action id
     */
    public int deleteBoardNotify(BelrazoMessages.BoardInfo board,
                                 ResponseCallback callback,
                                 Object context_data,
                                 boolean pushOff) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            // Here the params list is always built, so send receives an empty list rather than
            // null when pushOff is false. leaveBoardNotify and joinBoard pass null in that case
            // instead.
            Vector<BelrazoMessages.RequestParam> vrp = new Vector<BelrazoMessages.RequestParam>();
            if (pushOff) {
                BelrazoMessages.RequestParam.Builder rpb =
                        BelrazoMessages.RequestParam.newBuilder();
                rpb.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
                vrp.add(rpb.build());
            }


            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);

            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_DELETE,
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
     * Send leaving board request
     *
     * @param board             BoardInfo object
     * @param callback          ResponseCallback object
     * @param context_data      custom object such as board object, which will be
     *                          returned in ResponseCallback
     * @return                  message action id
     */
    public int leaveBoard(BelrazoMessages.BoardInfo board,
            ResponseCallback callback, Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_LEAVE,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send leaving board request, optionally with push notification off
     *
     * @param board             BoardInfo object
     * @param callback          ResponseCallback object
     * @param context_data      custom object such as board object, which will be
     *                          returned in ResponseCallback
     * @return                  message action id
     */
    public int leaveBoardNotify(BelrazoMessages.BoardInfo board,
                                ResponseCallback callback,
                                Object context_data,
                                boolean pushOff) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            // vrp stays null unless pushOff is true, so a plain leave reaches send with a null
            // params list, not an empty one.
            Vector<BelrazoMessages.RequestParam> vrp = null;
            if (pushOff) {
                vrp = new Vector<BelrazoMessages.RequestParam>();
                BelrazoMessages.RequestParam.Builder rpb =
                        BelrazoMessages.RequestParam.newBuilder();
                rpb.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
                vrp.add(rpb.build());
            }

            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_LEAVE,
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
     * Send joining board request
     *
     * @param board           BoardInfo object
     * @param callback        ResponseCallback object
     * @param context_data    custom object such as board object, which will be
     *                        returned in ResponseCallback
     * @param pushOff         True to turn push notification off, otherwise false.
     *
     * @return                message action id
     */
    public int joinBoard(BelrazoMessages.BoardInfo board,
                         ResponseCallback callback,
                         Object context_data,
                         boolean pushOff) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            // As in leaveBoardNotify, vrp stays null when pushOff is false. The push-off param has
            // a type and no value.
            Vector<BelrazoMessages.RequestParam> vrp = null;
            if (pushOff) {
                vrp = new Vector<BelrazoMessages.RequestParam>();
                BelrazoMessages.RequestParam.Builder rpb =
                        BelrazoMessages.RequestParam.newBuilder();
                rpb.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
                vrp.add(rpb.build());
            }

            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_JOIN,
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
     * Send inviting to board request
     *
     * @param board         BoardInfo object
     * @param message       invitation message
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return              message action id
     */
    public int inviteToBoard(
            BelrazoMessages.BoardInfo board,
            String message,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);

            Vector<BelrazoMessages.RequestParam> vrp = new Vector<BelrazoMessages.RequestParam>();
            // Only null leaves the message out. An empty string is still sent as an invite message
            // param with an empty value.
            if (message != null) {
                BelrazoMessages.RequestParam.Builder rpb =
                        BelrazoMessages.RequestParam.newBuilder();
                rpb.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_INVITE_MESSAGE);
                rpb.setValue(message);
                vrp.add(rpb.build());
            }

            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_INVITE,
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
     * Send inviting to board request
     *
     * @param board         BoardInfo object
     * @param message       invitation message
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return              message action id
     */
    public int inviteToBoardNotify(BelrazoMessages.BoardInfo board,
                                   String message,
                                   ResponseCallback callback,
                                   Object context_data,
                                   boolean pushOff) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);

            Vector<BelrazoMessages.RequestParam> vrp = new Vector<BelrazoMessages.RequestParam>();
            // The message param, when present, comes before push-off. The list is never null and
            // goes out empty when message is null and pushOff is false.
            if (message != null) {
                BelrazoMessages.RequestParam.Builder rpb =
                        BelrazoMessages.RequestParam.newBuilder();
                rpb.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_INVITE_MESSAGE);
                rpb.setValue(message);
                vrp.add(rpb.build());
            }

            if (pushOff) {
                BelrazoMessages.RequestParam.Builder rpb =
                        BelrazoMessages.RequestParam.newBuilder();
                rpb.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
                vrp.add(rpb.build());
            }

            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_INVITE,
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
     * Send inviting to board request
     *
     * @param board         BoardInfo object
     * @param message       invitation message
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return              message action id
     */
    public int inviteToBoardWithOptions(
            BelrazoMessages.BoardInfo board,
            String message,
            ResponseCallback callback,
            Object context_data,
            boolean pushOff,
            boolean emailOff,
            boolean addDirectly) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);

            // Params are appended in the order: message, push off, email off, add directly. Each
            // flag adds a typed param with no value when true and nothing when false. With a null
            // message and all three flags false, send gets an empty list.
            Vector<BelrazoMessages.RequestParam> vrp = new Vector<BelrazoMessages.RequestParam>();
            if (message != null) {
                BelrazoMessages.RequestParam.Builder rpb =
                        BelrazoMessages.RequestParam.newBuilder();
                rpb.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_INVITE_MESSAGE);
                rpb.setValue(message);
                vrp.add(rpb.build());
            }
            if (pushOff) {
                BelrazoMessages.RequestParam.Builder rpb =
                        BelrazoMessages.RequestParam.newBuilder();
                rpb.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
                vrp.add(rpb.build());
            }
            if (emailOff) {
                BelrazoMessages.RequestParam.Builder rpb =
                        BelrazoMessages.RequestParam.newBuilder();
                rpb.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_EMAIL_OFF);
                vrp.add(rpb.build());
            }
            if (addDirectly) {
                BelrazoMessages.RequestParam.Builder rpb =
                        BelrazoMessages.RequestParam.newBuilder();
                rpb.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_INVITE_ADD_DIRECTLY);
                vrp.add(rpb.build());
            }
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_INVITE,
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
     * Send creating board view token request
     *
     * @param board         BoardInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return              message action id
     */
    public int createBoardViewToken(
            BelrazoMessages.BoardInfo board,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_CREATE_VIEW_TOKEN,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send creating email view token request
     *
     * @param board         BoardInfo object
     * @param invitees      list of invitee emails
     * @param message       invitation message
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return              message action id
     */
    public int createEmailViewToken(
            BelrazoMessages.BoardInfo board,
            List<String> invitees,
            String message,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder b2 = BelrazoMessages.RequestObject.newBuilder();
            b2.setBoard(board);

            Vector<BelrazoMessages.RequestParam> vrp = new Vector<BelrazoMessages.RequestParam>();
            // Here a zero-length message is skipped as well as null. inviteToBoard checks only for
            // null.
            if (message != null && message.length() != 0) {
                BelrazoMessages.RequestParam.Builder rpb =
                        BelrazoMessages.RequestParam.newBuilder();
                rpb.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_INVITE_MESSAGE);
                rpb.setValue(message);
                vrp.add(rpb.build());
            }

            // invitees must not be null; the for-each throws a NullPointerException before
            // anything is sent. An empty list adds no invitee params. Each entry, duplicates
            // included, becomes its own param, in list order, after the optional message.
            for (String email : invitees) {
                BelrazoMessages.RequestParam.Builder rpb =
                        BelrazoMessages.RequestParam.newBuilder();
                rpb.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_INVITEE_EMAIL);
                rpb.setValue(email);
                vrp.add(rpb.build());
            }
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_EMAIL_VIEW_TOKEN,
                    b2.build(),
                    null,
                    null,
                    vrp,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send setting board access type request
     *
     * @param board         BoardInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return              message action id
     */
    public int setBoardAccessType(
            BelrazoMessages.BoardInfo board,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_SET_ACCESS_TYPE,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send expel member request
     *
     * @param board         BoardInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return              message action id
     */
    public int expelMember(
            BelrazoMessages.BoardInfo board,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_EXPEL,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send search board request
     *
     * @param board         board object or NULL
     * @param text          search text
     * @param start         search start index, only sent if greater than 0
     * @param size          max number of returned search results, only sent
     *                      if greater than 0
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as user object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int searchBoard(BelrazoMessages.BoardInfo board,
            String text,
            int start,
            int size,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            // Null or zero-length text is turned away with 400 before any request is built.
            // Nothing is sent or logged, and the callback is not invoked here. The online check
            // runs first, so an offline call with empty text returns 10103, not 400.
            if (text == null || text.length() == 0) {
                // 400 is assigned only on this local path and never comes from send here.
                action_id = 400;
            } else {
                BelrazoMessages.RequestObject.Builder b2 = BelrazoMessages.RequestObject.newBuilder();
                // board may be null. The request object is then sent with no board set, and the
                // search text alone carries the query.
                if (board != null) {
                    b2.setBoard(board);
                }

                Vector<BelrazoMessages.RequestParam> vrp = new Vector<BelrazoMessages.RequestParam>();

                BelrazoMessages.RequestParam.Builder rpb1 =
                        BelrazoMessages.RequestParam.newBuilder();
                // The search text is always the first param and is sent exactly as given, with no
                // trimming.
                rpb1.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_SEARCH_TEXT);
                rpb1.setValue(text);
                vrp.add(rpb1.build());

                // start is optional. Zero or a negative value leaves the param out entirely, and
                // the value goes as a decimal string, so start 20 sends "20".
                if (start > 0) {
                    BelrazoMessages.RequestParam.Builder rpb2 =
                            BelrazoMessages.RequestParam.newBuilder();
                    rpb2.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_SEARCH_START);
                    rpb2.setValue(String.valueOf(start));
                    vrp.add(rpb2.build());
                }

                // size follows the same rule: a size of 50 sends "50", while 0 or less omits the
                // param.
                if (size > 0) {
                    BelrazoMessages.RequestParam.Builder rpb3 =
                            BelrazoMessages.RequestParam.newBuilder();
                    rpb3.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_SEARCH_SIZE);
                    rpb3.setValue(String.valueOf(size));
                    vrp.add(rpb3.build());
                }
                action_id = this.session.getWebsocketClient().send(
                        BelrazoMessages.RequestType.BOARD_REQUEST_SEARCH_BOARD,
                        b2.build(),
                        null,
                        null,
                        vrp,
                        callback,
                        context_data);
            }
        }
        return action_id;
    }

    /**
     * Send creating category request
     *
     * @param user          UserInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as user object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int createCategory(
            BelrazoMessages.UserInfo user,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder b2 = BelrazoMessages.RequestObject.newBuilder();
            b2.setUser(user);

            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.USER_REQUEST_CATEGORY_CREATE,
                    b2.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send  renaming category request
     *
     * @param user          UserInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as user object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int renameCategory(
            BelrazoMessages.UserInfo user,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder b2 = BelrazoMessages.RequestObject.newBuilder();
            b2.setUser(user);

            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.USER_REQUEST_CATEGORY_RENAME,
                    b2.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send deleting category request
     *
     * @param user          UserInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as user object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int deleteCategory(
            BelrazoMessages.UserInfo user,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder b2 = BelrazoMessages.RequestObject.newBuilder();
            b2.setUser(user);

            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.USER_REQUEST_CATEGORY_DELETE,
                    b2.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send assigning category request
     *
     * @param user          UserInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as user object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int assignCategory(
            BelrazoMessages.UserInfo user,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder b2 = BelrazoMessages.RequestObject.newBuilder();
            b2.setUser(user);

            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.USER_REQUEST_CATEGORY_ASSIGN,
                    b2.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send starting session request
     *
     * @param session_info  SessionInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int startSession(BelrazoMessages.SessionInfo session_info,
                            ResponseCallback callback,
                            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        // Of the session calls, only this one and setSessionPresenter check state, both through
        // isOnline() rather than the exact comparison.
        if (this.session.isOnline() == false) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            // Session requests pass a null request object and carry the SessionInfo in the third
            // slot of send.
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.SESSION_REQUEST_START,
                    null,
                    session_info,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send joining session request
     *
     * @param session_info  SessionInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int joinSession(BelrazoMessages.SessionInfo session_info,
                           ResponseCallback callback,
                           Object context_data) {
        // Unlike startSession, this call and the session calls that follow it (leave, end, publish
        // action, invite, keep alive) check no user state. The request goes to the websocket
        // client in any state, and whatever send returns is passed straight back. A session call
        // made while offline therefore never yields 10103 from this class.
        return this.session.getWebsocketClient().send(
                BelrazoMessages.RequestType.SESSION_REQUEST_JOIN,
                null,
                session_info,
                null,
                null,
                callback,
                context_data);
    }

    /**
     * Send leaving session request
     *
     * @param session_info  SessionInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int leaveSession(BelrazoMessages.SessionInfo session_info,
                            ResponseCallback callback,
                            Object context_data) {
        // No state check is made; the request is sent in any user state.
        return this.session.getWebsocketClient().send(
                BelrazoMessages.RequestType.SESSION_REQUEST_LEAVE,
                null,
                session_info,
                null,
                null,
                callback,
                context_data);
    }

    /**
     * Send ending session request
     *
     * @param session_info  SessionInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int endSession(BelrazoMessages.SessionInfo session_info,
                          ResponseCallback callback,
                          Object context_data) {
        // No state check is made, so an end request is sent even when the user is not online.
        return this.session.getWebsocketClient().send(
                BelrazoMessages.RequestType.SESSION_REQUEST_END,
                null,
                session_info,
                null,
                null,
                callback,
                context_data);
    }

    /**
     * Send publishing action request
     *
     * @param session_info  SessionInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int publishAction(
            BelrazoMessages.SessionInfo session_info,
            ResponseCallback callback,
            Object context_data) {
        // The publish action uses a board request type but is built like the session calls: a null
        // request object, the SessionInfo in the third slot, and no state check.
        return this.session.getWebsocketClient().send(
                BelrazoMessages.RequestType.BOARD_PUBLISH_ACTION,
                null,
                session_info,
                null,
                null,
                callback,
                context_data);
    }

    /**
     * Send inviting to session request
     *
     * @param session_info  SessionInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int inviteToSession(BelrazoMessages.SessionInfo session_info,
                               ResponseCallback callback,
                               Object context_data,
                               boolean pushOff) {
        // No user-state check is made. The params list is always built and sent empty when pushOff
        // is false, unlike joinBoard, which passes null.
        Vector<BelrazoMessages.RequestParam> vrp = new Vector<BelrazoMessages.RequestParam>();
        if (pushOff) {
            BelrazoMessages.RequestParam.Builder rpb =
                    BelrazoMessages.RequestParam.newBuilder();
            rpb.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            vrp.add(rpb.build());
        }

        return this.session.getWebsocketClient().send(
                BelrazoMessages.RequestType.SESSION_REQUEST_INVITE,
                null,
                session_info,
                null,
                vrp,
                callback,
                context_data);
    }

    /**
     * Send updating session request: the SessionInfo carries the session key and the parts
     * that change (page switch, rosters, recording states, ...).
     *
     * @param session_info  SessionInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int updateSession(BelrazoMessages.SessionInfo session_info,
                             ResponseCallback callback,
                             Object context_data) {
        return this.session.getWebsocketClient().send(
                BelrazoMessages.RequestType.SESSION_REQUEST_UPDATE,
                null,
                session_info,
                null,
                null,
                callback,
                context_data);
    }

    /**
     * Send reading session request
     *
     * @param session_info  SessionInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int querySession(BelrazoMessages.SessionInfo session_info,
                            ResponseCallback callback,
                            Object context_data) {
        return this.session.getWebsocketClient().send(
                BelrazoMessages.RequestType.SESSION_REQUEST_READ,
                null,
                session_info,
                null,
                null,
                callback,
                context_data);
    }

    /**
     * Send keep session alive request
     *
     * @param session_info  SessionInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int keepSessionAlive(BelrazoMessages.SessionInfo session_info,
                                ResponseCallback callback,
                                Object context_data) {
        // No state check is made, so a keep-alive is sent in every user state.
        return this.session.getWebsocketClient().send(
                BelrazoMessages.RequestType.SESSION_REQUEST_KEEP_ALIVE,
                null,
                session_info,
                null,
                null,
                callback,
                context_data);
    }

    /**
     * Send setting session presenter request
     *
     * @param session_info  SessionInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int setSessionPresenter(
            BelrazoMessages.SessionInfo session_info,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        // The guard is session.isOnline(), as in startSession. The other session calls here send
        // with no check at all.
        if (this.session.isOnline() == false) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.SESSION_REQUEST_SET_PRESENTER,
                    null,
                    session_info,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send listing folder request
     *
     * @param folder_info  FolderInfo object
     * @param callback     ResponseCallback object
     * @param context_data custom object such as board object, which will be
     *                     returned in ResponseCallback
     * @return message action id
     */
    public int listFolder(BelrazoMessages.FolderInfo folder_info,
            ResponseCallback callback, Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            // Folder listing carries no request object. The FolderInfo goes in the fourth slot of
            // send.
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.AGENT_REQUEST_LIST_FOLDER,
                    null,
                    null,
                    folder_info,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send uploading resource request
     *
     * @param board        BoardInfo object
     * @param binary       FolderInfo object
     * @param callback     ResponseCallback object
     * @param context_data custom object such as board object, which will be
     *                     returned in ResponseCallback
     * @return message action id
     */
    public int uploadResource(BelrazoMessages.BoardInfo board,
            BelrazoMessages.FolderInfo binary,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            // The board travels in the request object and binary, a FolderInfo, in the fourth
            // slot, so one request carries both.
            BelrazoMessages.RequestObject.Builder b2 = BelrazoMessages.RequestObject.newBuilder();
            b2.setBoard(board);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.AGENT_REQUEST_UPLOAD_RESOURCE,
                    b2.build(),
                    null,
                    binary,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Returns URL for reset password.
     *
     * @return the URL
     */
    public URL resetPasswordUrl() {
        URL url = null;
        try {
            // When ServerConfig.serverUrl is null, the concatenation gives "null/resetpassword".
            // That has no protocol, so the URL constructor throws and null is returned; callers
            // must check for null. The path is appended as is, so a serverUrl ending in a slash
            // produces a doubled slash.
            url = new URL(ServerConfig.serverUrl + "/resetpassword");
        } catch (MalformedURLException e) {
            logger.error(e.getMessage(), e);
        }
        return url;
    }

    /**
     * Returns URL for SSO login.
     *
     * @return the URL
     */
    public URL ssoLoginUrl() {
        URL url = null;
        try {
            // This follows the same null-on-failure rule as resetPasswordUrl. The query string is
            // fixed and appended without further encoding, so it has to remain a valid URL tail as
            // written.
            url = new URL(ServerConfig.serverUrl + "/ssologin?type=android&target=belrazo-sso-login://");
        } catch (MalformedURLException e) {
            logger.error(e.getMessage(), e);
        }
        return url;
    }

    /**
     * Send copy resources request
     *
     * @param board        BoardInfo object of source board
     * @param user        UserInfo object of destination board
     * @param callback     ResponseCallback object
     * @param context_data custom object such as board object, which will be
     *                     returned in ResponseCallback
     * @return message action id
     */
    public int copyResources(BelrazoMessages.BoardInfo board,
                             BelrazoMessages.UserInfo user,
                             ResponseCallback callback,
                             Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            // User and board are distinct fields of one request object, so setter order does not
            // matter. No params list is sent.
            BelrazoMessages.RequestObject.Builder builder = BelrazoMessages.RequestObject.newBuilder();
            builder.setUser(user);
            builder.setBoard(board);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_COPY_RESOURCES,
                    builder.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * send sending contact invite request
     *
     * @param user         UserInfo object
     * @param message      extra message for the user if needed
     * @param callback     ResponseCallback object
     * @param context_data custom object such as user object, which will be
     *                     returned in ResponseCallback
     * @return message action id
     */
    public int contactInvite(BelrazoMessages.UserInfo user,
            String message,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder b2 = BelrazoMessages.RequestObject.newBuilder();
            b2.setUser(user);
            // The board invite message param type is reused for a contact invite. When
            // StringUtils.isEmpty reports the message as empty, vrp stays null and send gets no
            // params list.
            Vector<BelrazoMessages.RequestParam> vrp = null;
            if (!StringUtils.isEmpty(message)) {
                vrp = new Vector<BelrazoMessages.RequestParam>();
                BelrazoMessages.RequestParam.Builder rpb =
                        BelrazoMessages.RequestParam.newBuilder();
                rpb.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_INVITE_MESSAGE);
                rpb.setValue(message);
                vrp.add(rpb.build());
            }

            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.USER_REQUEST_CONTACT_INVITE,
                    b2.build(),
                    null,
                    null,
                    vrp,
                    callback,
                    context_data);
        }
        return action_id;
    }


    /**
     * parse invitation token
     *
     * @param token the invitation token
     * @return the parameter map of invitaion, or null if the token can't be decoded:
     *          type: board, group, contact, view
     *          boardid: board id
     *          email: invitation email
     *          groupid: group ID
     *          userid: user ID
     */
    public Map<String, String> parseInviteToken(String token) {
        // The map is created before any check so that the empty-token, parse-failure and
        // unknown-type cases all hand back an empty map rather than null.
        Map<String, String> result = new HashMap<String, String>();
        // A token StringUtils.isEmpty reports as empty returns an empty map, not null, so this
        // path and the null path below are not interchangeable for callers.
        if (StringUtils.isEmpty(token)) {
            return result;
        }

        // A token whose first character is an uppercase B is taken as a board id as it stands,
        // with no base64 step. The whole token, B included, becomes boardid: "B42" yields
        // type=board and boardid=B42. The test is case-sensitive. charAt(0) depends on the isEmpty
        // check above having turned away a zero-length token.
        if (token.charAt(0) == 'B') {
            result.put("type", "board");
            result.put("boardid", token);
        } else {
            byte[] buffer = CryptoUtils.decodeBase64(token);
            // Only a failed base64 decode returns null. A buffer that decodes but does not parse
            // is logged below and still returns the map empty. So does a parsed token whose type
            // matches none of the branches. Callers have to handle null, an empty map and a filled
            // map as three separate outcomes.
            if (buffer == null) {
                return null;
            }

            try {
                // Only InvalidProtocolBufferException from parseFrom is caught below. Any other
                // exception thrown while reading the token propagates to the caller.
                BelrazoMessages.InviteToken invite_token = BelrazoMessages.InviteToken.parseFrom(buffer);
                // Each token type fills its own keys. A board token gives email and boardid, a
                // group token gives email and groupid, a contact token gives email and userid. A
                // public view token gives boardid only, with no email. Look keys up according to
                // the type value rather than expecting all of them.
                if (invite_token.getType() == BelrazoMessages.TokenType.BOARD_INVITATION_TOKEN) {
                    result.put("type", "board");
                    result.put("email", invite_token.getEmail());
                    result.put("boardid", invite_token.getBoardId());
                } else if (invite_token.getType() == BelrazoMessages.TokenType.GROUP_INVITATION_TOKEN) {
                    result.put("type", "group");
                    result.put("email", invite_token.getEmail());
                    result.put("groupid", invite_token.getGroupId());
                } else if (invite_token.getType() == BelrazoMessages.TokenType.CONTACT_INVITATION_TOKEN) {
                    result.put("type", "contact");
                    result.put("email", invite_token.getEmail());
                    result.put("userid", invite_token.getUserId());
                } else if (invite_token.getType() == BelrazoMessages.TokenType.PUBLIC_VIEW_TOKEN_BOARD) {
                    result.put("type", "view");
                    result.put("boardid", invite_token.getBoardId());
                }
            } catch (InvalidProtocolBufferException e) {
                // Only the exception message is logged, without the stack trace. The method then
                // falls through and returns the map, which is empty because every put comes after
                // parseFrom has succeeded.
                logger.error(e.getMessage());
            }
        }
        return result;
    }

    /**
     * Send creating board page request
     *
     * @param board         BoardInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int createPage(
            BelrazoMessages.BoardInfo board,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        // The guard is session.isOnline(), unlike createTodo, createFolder and the other creators
        // below, which require exactly USER_STATE_ONLINE.
        if (this.session.isOnline() == false) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);

            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_CREATE_PAGE,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send scheduling session request
     *
     * @param board         BoardInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int scheduleSession(
            BelrazoMessages.BoardInfo board,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);

            // Despite its session request type, scheduling carries a BoardInfo in the request
            // object, leaves the SessionInfo slot null, and is guarded by the exact
            // USER_STATE_ONLINE check.
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.SESSION_REQUEST_SCHEDULE,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send email lookup request
     *
     * @param user          UserInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as user object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int emailLookup(
            BelrazoMessages.UserInfo user,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder b2 = BelrazoMessages.RequestObject.newBuilder();
            b2.setUser(user);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.USER_REQUEST_EMAIL_LOOKUP,
                    b2.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send reading board request
     *
     * @param session_info  SessionInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int readBoard(
            BelrazoMessages.SessionInfo session_info,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            // Unlike most calls that carry a SessionInfo, reading a board is guarded by the exact
            // online check. Like them, it sends a null request object with the SessionInfo in the
            // third slot.
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_READ,
                    null,
                    session_info,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send creating todo request
     *
     * @param board         BoardInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int createTodo(
            BelrazoMessages.BoardInfo board,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_CREATE_TODO,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send set todo completed request
     *
     * @param board         BoardInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int setTodoCompleted(
            BelrazoMessages.BoardInfo board,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_SET_TODO_COMPLETED,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send update todo request
     *
     * @param board         BoardInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int updateTodo(
            BelrazoMessages.BoardInfo board,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_UPDATE_TODO,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send remove editor request
     *
     * @param board         BoardInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int removeEditor(
            BelrazoMessages.BoardInfo board,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_REMOVE_EDITOR,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send set editor request
     *
     * @param board         BoardInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int setEditor(
            BelrazoMessages.BoardInfo board,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_SET_EDITOR,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send remove team member request
     *
     * @param group         GroupInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as group object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int removeTeamMember(
            BelrazoMessages.GroupInfo group,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            // Team requests set only the group field of the request object and pass no params. The
            // exact USER_STATE_ONLINE guard applies to all of them.
            BelrazoMessages.RequestObject.Builder b2 = BelrazoMessages.RequestObject.newBuilder();
            b2.setGroup(group);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.GROUP_REQUEST_REMOVE_TEAM_MEMBER,
                    b2.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send reassign team owner request
     *
     * @param group         GroupInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as group object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int reassignTeamOwner(
            BelrazoMessages.GroupInfo group,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder b2 = BelrazoMessages.RequestObject.newBuilder();
            b2.setGroup(group);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.GROUP_REQUEST_REASSIGN_TEAM_OWNER,
                    b2.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send leave team request
     *
     * @param group         GroupInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as group object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int leaveTeam(
            BelrazoMessages.GroupInfo group,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setGroup(group);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.GROUP_REQUEST_LEAVE_TEAM,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send adding team member request
     *
     * @param group         GroupInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as group object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int addTeamMember(
            BelrazoMessages.GroupInfo group,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setGroup(group);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.GROUP_REQUEST_ADD_TEAM_MEMBER,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send updating team request
     *
     * @param group         GroupInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as group object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int updateTeam(
            BelrazoMessages.GroupInfo group,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setGroup(group);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.GROUP_REQUEST_UPDATE_TEAM,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send creating team request
     *
     * @param group         GroupInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as group object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int createTeam(
            BelrazoMessages.GroupInfo group,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setGroup(group);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.GROUP_REQUEST_CREATE_TEAM,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send deleting team request
     *
     * @param group         GroupInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as group object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int deleteTeam(
            BelrazoMessages.GroupInfo group,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setGroup(group);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.GROUP_REQUEST_DELETE_TEAM,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send updating folder request
     *
     * @param board         BoardInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int updateFolder(
            BelrazoMessages.BoardInfo board,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_UPDATE_FOLDER,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send creating folder request
     *
     * @param board         BoardInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int createFolder(
            BelrazoMessages.BoardInfo board,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_CREATE_FOLDER,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send deleting folder request
     *
     * @param board         BoardInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int deleteFolderRecursive(BelrazoMessages.BoardInfo board,
            ResponseCallback callback, Object context_data, boolean recursive) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            // Without recursive, vrp stays null and a plain folder delete is sent. The recursive
            // flag is a typed param with no value.
            Vector<BelrazoMessages.RequestParam> vrp = null;
            if (recursive) {
                vrp = new Vector<BelrazoMessages.RequestParam>();

                BelrazoMessages.RequestParam.Builder rpb =
                        BelrazoMessages.RequestParam.newBuilder();
                rpb.setType(BelrazoMessages.RequestParamType.BOARD_REQUEST_DELETE_FOLDER_RECURSIVELY);
                vrp.add(rpb.build());
            }

            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);

            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_DELETE_FOLDER,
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
     * Send copy page group request
     *
     * @param board         BoardInfo object
     * @param user          UserInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int copyPageGroup(BelrazoMessages.BoardInfo board,
                             BelrazoMessages.UserInfo user,
                             ResponseCallback callback,
                             Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            // Board and user both go into the one request object. They are independent fields, so
            // their order is irrelevant.
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);
            bb.setUser(user);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_COPY_PAGE_GROUP,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send update page group request
     *
     * @param board         BoardInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int updatePageGroup(BelrazoMessages.BoardInfo board,
                               ResponseCallback callback,
                               Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_UPDATE_PAGE_GROUP,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send move page group request
     *
     * @param board         BoardInfo object
     * @param user          UserInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int movePageGroup(BelrazoMessages.BoardInfo board,
                             BelrazoMessages.UserInfo user,
                             ResponseCallback callback,
                             Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            // As in copyPageGroup, board and user are both set on one request object and no params
            // list is sent.
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);
            bb.setUser(user);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_MOVE_PAGE_GROUP,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }

    /**
     * Send creating favorite request
     *
     * @param board         BoardInfo object
     * @param callback      ResponseCallback object
     * @param context_data  custom object such as board object, which will be
     *                      returned in ResponseCallback
     * @return  message action id
     */
    public int createFavorite(
            BelrazoMessages.BoardInfo board,
            ResponseCallback callback,
            Object context_data) {
        int action_id;
        UserState user_state = this.session.getUserState();
        if (user_state != UserState.USER_STATE_ONLINE) {
            logger.error("user state=" + user_state);
            action_id = 10103;
        } else {
            BelrazoMessages.RequestObject.Builder bb = BelrazoMessages.RequestObject.newBuilder();
            bb.setBoard(board);
            action_id = this.session.getWebsocketClient().send(
                    BelrazoMessages.RequestType.BOARD_REQUEST_CREATE_FAVORITE,
                    bb.build(),
                    null,
                    null,
                    null,
                    callback,
                    context_data);
        }
        return action_id;
    }
}
