/*
 * Keeps a local copy of one team's members and boards and sends team membership requests.
 * loadGroup sets the team id from a GroupWrapper and calls refreshMembers. refreshMembers lazily
 * subscribes to the team through ContactManager and fills members and guests from the
 * subscription's snapshot, or from the wrapper's non-admin members when no snapshot is available.
 * Later pushes reach onBoardUpdated, which applies per-member and per-board changes and reports
 * each one to the wrapped listener. Requests go out through FeedManager with a string tag as
 * state, and onResponse uses that tag to pick the success or failure callback. Each request method
 * starts from 406, which is returned when nothing is sent.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.offline.OfflineCallback;
import com.belrazo.binder.offline.OfflineRequestQueue;
import com.belrazo.binder.reactor.ResponseCallback;
import com.belrazo.binder.request.RequestListener;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One object is handed to ContactManager, FeedManager and PresenceManager as their callback, so
 * all their results land on the methods of this class.
 */
public class TeamGroup extends GroupManagerBase implements ResponseCallback,MeetProvider,OfflineCallback,RequestListener {
    private static final Logger LOG = LoggerFactory.getLogger(TeamGroup.class);
    private String teamId;
    private String ownerId;
    private String teamName;
    /**
     * Subscription queue from ContactManager, created on the first getGroup call.
     */
    private OfflineRequestQueue group;
    private GroupWrapper info;
    /**
     * Wraps the first GroupListener passed to loadGroup; it is null after cleanup, and every
     * callback checks it before use.
     */
    private TeamGroupListener listener = null;
    /**
     * Keyed by the member's sequence for snapshot and pushed data, or by getMemberId when filled
     * from the GroupWrapper.
     */
    private ConcurrentHashMap<Long, MemberEntry> members = new ConcurrentHashMap<Long, MemberEntry>();
    /**
     * Team boards keyed by their GroupBoard sequence; deleted and hidden boards are kept out.
     */
    private ConcurrentHashMap<Long, BoardState> guests = new ConcurrentHashMap<Long, BoardState>();

    public TeamGroup(BinderManager context) {
        super(context);
    }
    @Override
    public void loadGroup(GroupListener listener,GroupWrapper gw){
        if(this.listener == null){
            this.listener = new TeamGroupListener(listener);
        }
        // With a null wrapper nothing is loaded, and the team id keeps its previous value.
        if (gw != null) {
            info = gw;
            // The team id must be set before refreshMembers runs, because getGroup subscribes with
            // it.
            this.teamId = info.getGroupId();
            this.teamName = info.getGroupName();
            refreshMembers();
        }
    }
    /**
     * Subscribes once and caches the queue; if subscribeBoard returns null, the next call tries
     * again.
     */
    private OfflineRequestQueue getGroup(){
        if (null == this.group){
            this.group = app.getContactManager().subscribeBoard(this.teamId,this);
        }
        return group;
    }
    private void refreshMembers(){
        // Snapshot path: needs a subscription that has a snapshot; otherwise the GroupWrapper's
        // members are used.
        if(getGroup() != null && group.getTodoSnapshot() != null) {
            if (group.getTodoSnapshot().getMembersCount() > 0) {
                for (BelrazoMessages.GroupMember e : group.getTodoSnapshot().getMembersList()) {
                    // Deleted members and invalid members are not listed.
                    if (e.getIsDeleted() || (e.getStatus() == BelrazoMessages.GroupUserStatus.GROUP_INVALID)) {
                        continue;
                    }
                    // The last owner-access member seen in the list sets ownerId.
                    if (e.getType() == BelrazoMessages.GroupAccessType.GROUP_OWNER_ACCESS) {
                        this.ownerId = e.getUser().getId();
                    }
                    MemberEntry m = new MemberEntry(app);
                    // Each entry gets this object as URL resolver and is bound with the whole
                    // snapshot, not just its own member record.
                    m.setUrlResolver(this);
                    m.bind(e, group.getTodoSnapshot());
                    // put replaces any entry already stored under the same sequence.
                    this.members.put(e.getSequence(), m);
                }
            }
        }else if (info != null){
            List<MemberEntry> membs = info.getMembers();
            for(MemberEntry me : membs){
                // Admin entries from the wrapper are left out of members.
                if(!me.isAdmin()){
                    this.members.put(me.getMemberId(),me);
                }
            }
        }
        // Boards are read only from the snapshot; the wrapper fallback fills members alone.
        if(group != null && group.getTodoSnapshot() != null && group.getTodoSnapshot().getBoardsCount() > 0){
            for (BelrazoMessages.GroupBoard e : group.getTodoSnapshot().getBoardsList()) {
                // A GroupBoard without a board field is kept, since the hidden check requires
                // hasBoard.
                if(e.getIsDeleted() || (e.hasBoard() && e.getBoard().getIsHidden())){
                    continue;
                }
                BoardState state = new BoardState(app);
                state.setHelper(this);
                state.setBoard(e.getBoard());
                state.markDirty(true);
                this.guests.put(e.getSequence(), state);
            }
        }
    }
    @Override
    public void cleanup(){
        // Unsubscribes with the same team id and object that getGroup used, then drops the
        // listener so any later callback finds it null.
        app.getContactManager().unsubscribeBoard(this.teamId,this);
        app.getPresenceManager().unregister(this);
        listener = null;
        super.cleanup();
    }
    @Override
    public int addMembers(List<String> emails){
        // 406 is returned unchanged when the list is null or empty.
        int ret = 406;
        if(emails != null && emails.size() != 0){
            String sid = app.getUserSession().getUserEmail();
            BelrazoMessages.GroupInfo.Builder builder = BelrazoMessages.GroupInfo.newBuilder();
            for(String e : emails){
                // The current user's own email is skipped: for the list [A, own email, B], only A
                // and B are added.
                if (StringUtils.isNotEmpty(sid) && sid.equals(e)) {
                    continue;
                }
                BelrazoMessages.GroupMember.Builder mem = BelrazoMessages.GroupMember.newBuilder();
                BelrazoMessages.UserInfo.Builder user = BelrazoMessages.UserInfo.newBuilder();
                user.setEmail(e);
                mem.setUser(user.build());
                builder.setId(this.teamId);
                builder.addMembers(mem.build());
            }
            // The ADDTEAMGROUPMEMBER tag comes back as onResponse's state and selects
            // onMembersAdded or onAddMembersFailed.
            ret = app.getFeedManager().addTeamMember(builder.build(),this,"ADDTEAMGROUPMEMBER");
        }
        return ret;
    }
    @Override
    public int removeMembers(List<String> emails){
        int ret = 406;
        if(emails != null && emails.size() != 0){
            // Only the owner may remove; anyone else gets 406 back and no request is sent.
            if(isCurrentUserOwner()) {
                String sid = app.getUserSession().getUserId();
                BelrazoMessages.GroupInfo.Builder builder = BelrazoMessages.GroupInfo.newBuilder();
                for (String e : emails) {
                    // Entries are compared with the user id and set as UserInfo ids, so the list
                    // holds user ids, and the caller's own id is skipped.
                    if (StringUtils.isNotEmpty(sid) && sid.equals(e)) {
                        continue;
                    }
                    BelrazoMessages.GroupMember.Builder mem = BelrazoMessages.GroupMember.newBuilder();
                    BelrazoMessages.UserInfo.Builder user = BelrazoMessages.UserInfo.newBuilder();
                    user.setId(e);
                    mem.setUser(user.build());
                    builder.setId(this.teamId);
                    builder.addMembers(mem.build());
                }
                ret = app.getFeedManager().addTeamMember(builder.build(), this, "ADDTEAMGROUPMEMBER");
            }
        }
        return ret;
    }
    @Override
    public int leaveTeam(){
        int ret = 406;
        // isCurrentUserOwner is true when the subscription is unavailable, so leaving is refused
        // with 400 in that case too.
        if (isCurrentUserOwner()){
            LOG.error("team owner cannot leave team group");
            ret = 400;
        }else{
            BelrazoMessages.GroupInfo.Builder builder = BelrazoMessages.GroupInfo.newBuilder();
            builder.setId(this.teamId);
            ret = app.getFeedManager().leaveTeam(builder.build(),this,"LEAVETEAMGROUP");
        }
        return ret;
    }

    @Override
    public int removeMember(MemberEntry member){
        int ret = 406;
        // Needs a member and a current user who is an active member; otherwise it returns 400
        // without sending a request.
        if (member == null || !isCurrentUserMember()){
            LOG.error("member privilege must have when remove a team member");
            ret = 400;
        }else {
            BelrazoMessages.GroupInfo.Builder builder = BelrazoMessages.GroupInfo.newBuilder();
            BelrazoMessages.GroupMember.Builder newOwner = BelrazoMessages.GroupMember.newBuilder();
            // Only the member's sequence is sent, taken from getMemberId.
            newOwner.setSequence(member.getMemberId());
            builder.setId(this.teamId);
            builder.addMembers(newOwner.build());
            // The REMOVETEAMGROPUMEMBER tag must match the string onResponse compares against,
            // character for character.
            ret = app.getFeedManager().removeTeamMember(builder.build(), this, "REMOVETEAMGROPUMEMBER");
        }
        return ret;
    }
    @Override
    public int changeOwner(MemberEntry member){
        // Same checks as removeMember; sends the given member's sequence as the new owner.
        int ret = 406;
        if (member == null || !isCurrentUserMember()){
            LOG.error("member privilege must have when reassign team owner");
            ret = 400;
        }else{
            BelrazoMessages.GroupInfo.Builder builder = BelrazoMessages.GroupInfo.newBuilder();
            BelrazoMessages.GroupMember.Builder newOwner = BelrazoMessages.GroupMember.newBuilder();
            newOwner.setSequence(member.getMemberId());
            builder.setId(this.teamId);
            builder.addMembers(newOwner.build());
            // CHANGETEAMGROUPOWNER routes the reply to onOwnerChanged or onChangeOwnerFailed.
            ret = app.getFeedManager().reassignTeamOwner(builder.build(),this,"CHANGETEAMGROUPOWNER");
        }
        return ret;

    }
    /**
     * Defaults to true with no subscription. With one, the first non-deleted owner-access entry of
     * GROUP_MEMBER status must carry the current user id, and having no such entry gives false.
     */
    public boolean isCurrentUserOwner(){
        boolean isOwner = true;
        if (this.getGroup() != null){
            BelrazoMessages.GroupMember owner = null;
            if(group.getTodoSnapshot().getMembersCount() > 0) {
                for (BelrazoMessages.GroupMember e : group.getTodoSnapshot().getMembersList()) {
                    if (e.getIsDeleted() || (e.getStatus() != BelrazoMessages.GroupUserStatus.GROUP_MEMBER)
                            || (e.getType() != BelrazoMessages.GroupAccessType.GROUP_OWNER_ACCESS)) {
                        continue;
                    }
                    owner = e;
                    break;
                }
            }
            String sid = app.getUserSession().getUserId();
            isOwner = owner != null ? (owner.getUser().getId().equals(sid)) : false;
        }
        return isOwner;
    }
    /**
     * True only when a non-deleted GROUP_MEMBER entry carries the session user id; no subscription
     * or no members gives false.
     */
    public boolean isCurrentUserMember(){
        boolean isMem = false;
        String sid = app.getUserSession().getUserId();
        if(this.getGroup() != null && group.getTodoSnapshot().getMembersCount() > 0){
            for(BelrazoMessages.GroupMember e : group.getTodoSnapshot().getMembersList()){
                if(e.getIsDeleted() || (e.getStatus() != BelrazoMessages.GroupUserStatus.GROUP_MEMBER)){
                    continue;
                }
                if(e.getUser().getId().equals(sid)){
                    isMem = true;
                    break;
                }
            }
        }

        return isMem;
    }
    @Override
    public void onQueueCleared(String uid, OfflineRequestQueue group) {
        // Rebuilds from the current snapshot without notifying the listener, unlike
        // onQueueUpdated.
        refreshMembers();
    }

    @Override
    public void onResultUpdated(String uid, BelrazoMessages.Response resp) {

    }

    @Override
    public void onRequestError(BelrazoMessages.OfflineRequest req, int code, String message) {

    }

    @Override
    public void onRequestAcked(BelrazoMessages.OfflineRequest req, long minSeqNum, long maxSeqNum) {

    }

    @Override
    public void onRequestRolledBack(BelrazoMessages.OfflineRequest req, long minSeqNum, long maxSeqNum) {

    }

    @Override
    public void onRequestResult(BelrazoMessages.OfflineRequest req, BelrazoMessages.Response resp) {

    }

    @Override
    public void onBoardUpdated(String uid, BelrazoMessages.CachedObject update) {
        // Applies a pushed change only when both arguments are non-null and the subscription
        // exists, since binding uses its snapshot.
        if(uid != null && update != null && getGroup() != null){
            BelrazoMessages.GroupInfo gi = update.getGroup();
            if(gi != null){
                if(gi.getMembersCount() > 0){
                    for(BelrazoMessages.GroupMember e : gi.getMembersList()){
                        long memId = e.getSequence();
                        MemberEntry me = this.members.get(memId);
                        // An unknown sequence that is not deleted becomes a new entry; an unknown
                        // deleted one is ignored.
                        if(me == null){
                            if(!e.getIsDeleted()){
                                me = new MemberEntry(app);
                                me.bind(e,group.getTodoSnapshot());
                                this.members.put(memId,me);
                                if(this.listener != null){
                                    listener.onMemberAdded(me);
                                }
                            }
                            // Skips the owner check below, so ownerId only follows members that
                            // were already stored.
                            continue;
                        }else{
                            if(e.getIsDeleted()){
                                if(this.listener != null){
                                    // The listener hears onMemberRemoved while the entry is still
                                    // in the map.
                                    listener.onMemberRemoved(me);
                                }
                                this.members.remove(memId);
                            }else {
                                me.bind(e, group.getTodoSnapshot());
                                if (this.listener != null) {
                                    listener.onMemberUpdated(me);
                                }
                            }
                        }

                        // ownerId changes, and onOwnerUpdated fires, only when the owner-access
                        // entry has a different user id than before.
                        if (e.getType() == BelrazoMessages.GroupAccessType.GROUP_OWNER_ACCESS){
                            String nid = e.getUser().getId();
                            if(!nid.equals(this.ownerId)){
                                this.ownerId = nid;
                                if (this.listener != null){
                                    listener.onOwnerUpdated(me);
                                }
                            }
                        }
                    }
                }
                if(gi.getBoardsCount() > 0){
                    for(BelrazoMessages.GroupBoard e: gi.getBoardsList()){
                        // Hidden boards are not stored; a stored board that becomes hidden is removed.
                        if (e.hasBoard() && e.getBoard().getIsHidden()){
                            BoardState hidden = this.guests.remove(e.getSequence());
                            if (hidden != null && this.listener != null){
                                listener.onTeamBoardRemoved(hidden);
                            }
                            continue;
                        }
                        long id = e.getSequence();
                        BoardState state = guests.get(id);
                        // Same add, remove or update rules as for members, with the board marked
                        // dirty on add and update.
                        if(state == null){
                            if(!e.getIsDeleted()){
                                state = new BoardState(app);
                                state.setBoard(e.getBoard());
                                state.markDirty(true);
                                this.guests.put(id,state);
                                if(this.listener != null){
                                    listener.onTeamBoardAdded(state);
                                }
                            }
                        }else{
                            if(e.getIsDeleted()){
                                if(this.listener != null){
                                    listener.onTeamBoardRemoved(state);
                                }
                                this.guests.remove(id);
                            }else {
                                state.setBoard(e.getBoard());
                                state.markDirty(true);
                                if (this.listener != null) {
                                    listener.onTeamBoardUpdated(state);
                                }
                            }
                        }
                    }
                }
                // A rename notifies onTeamUpdated only when the pushed name differs from the
                // stored one.
                if (gi.hasName()){
                    String newName = gi.getName();
                    if(!newName.equals(this.teamName)){
                        this.teamName = newName;
                        if(this.listener != null){
                            listener.onTeamUpdated();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onQueueUpdated(String uid, OfflineRequestQueue group) {
        // Refreshes from the snapshot first, then always tells the listener the team changed.
        refreshMembers();
        if(listener != null){
            listener.onTeamUpdated();
        }
    }

    @Override
    public void onProgress(Object state, String key, long progress, long total) {

    }

    @Override
    public void onFetched(Object state, String key, String message) {
        // Only MemberEntry states count; a null state already fails the instanceof test.
        if(state != null && state instanceof MemberEntry){
            MemberEntry me = (MemberEntry) state;
            if (this.listener != null) {
                listener.onMemberUpdated(me);
            }
        }
    }

    @Override
    public void onKeyedSuccess(Object state, String key, String message, BelrazoMessages.OfflineRequest req, BelrazoMessages.Response resp) {
        // Only the UPLOADAVATAR tag is acted on here, and it is reported as a team update.
        if(state != null && (state instanceof String) && ((String) state).equals("UPLOADAVATAR")){
            if ( this.listener != null ) {
                listener.onTeamUpdated();
            }
        }
    }

    @Override
    public void onTransferFailed(Object state, String message, BelrazoMessages.OfflineRequest req, BelrazoMessages.Response resp) {

    }

    @Override
    public void onResponse(BelrazoMessages.Response resp, BelrazoMessages.OfflineRequest req, Object state) {
        // Dispatch is by the string tag given when the request was sent; a tag that matches none
        // of the five, or a non-string state, is dropped.
        if(resp != null && state != null && (state instanceof String)){
            String str = (String) state;
            if(str.equals("UPDATEGROUPNAME")) {
                // Any code other than RESPONSE_SUCCESS counts as a failure and is passed on as its
                // number, together with the server message.
                if (resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS) {
                    if (this.listener != null) {
                        listener.onTeamNameUpdated();
                    }
                } else {
                    if (this.listener != null) {
                        listener.onTeamNameUpdateFailed(resp.getCode().getNumber(), resp.getMessage());
                    }
                }
            } else if (str.equals("ADDTEAMGROUPMEMBER")) {
                if (resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS) {
                    if (this.listener != null) {
                        listener.onMembersAdded();
                    }
                } else {
                    if (this.listener != null) {
                        listener.onAddMembersFailed(resp.getCode().getNumber(), resp.getMessage());
                    }
                }
            } else if(str.equals("LEAVETEAMGROUP")){
                if (resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS) {
                    if (this.listener != null) {
                        listener.onTeamLeft();
                    }
                } else {
                    if (this.listener != null) {
                        listener.onLeaveTeamFailed(resp.getCode().getNumber(), resp.getMessage());
                    }
                }
            } else if(str.equals("CHANGETEAMGROUPOWNER")){
                if (resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS) {
                    if (this.listener != null) {
                        listener.onOwnerChanged();
                    }
                } else {
                    if (this.listener != null) {
                        listener.onChangeOwnerFailed(resp.getCode().getNumber(), resp.getMessage());
                    }
                }
            } else if(str.equals("REMOVETEAMGROPUMEMBER")){
                if (resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS) {
                    if (this.listener != null) {
                        listener.onRemoveMemberSucceeded();
                    }
                } else {
                    if (this.listener != null) {
                        listener.onRemoveMemberFailed(resp.getCode().getNumber(), resp.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public String buildMeetLink(String uid, String name, Object state) {
        // Hands uid, name and state to the presence manager with this object as callback, and
        // returns its string result unchanged.
        return app.getPresenceManager().sendForm(uid,name,this,state);
    }

    @Override
    public BelrazoMessages.FileInfo findBoard(long s) {
        // No lookups are kept here; this method and the find methods below always return null.
        return null;
    }

    @Override
    public BelrazoMessages.FileInfo findMeetByName(String name) {
        return null;
    }

    @Override
    public BelrazoMessages.FileInfo findBinder(long id) {
        return null;
    }

    @Override
    public BelrazoMessages.FileInfo findMeet(long s, long b) {
        return null;
    }

    @Override
    public PageGroupItem findMeetItem(long boardId) {
        return null;
    }

    @Override
    public void onPageUploadProgress(BelrazoMessages.OfflineRequest req, long uploaded, long total) {

    }

    @Override
    public void onResourceUploadProgress(BelrazoMessages.OfflineRequest req, long uploaded, long total) {

    }
}
