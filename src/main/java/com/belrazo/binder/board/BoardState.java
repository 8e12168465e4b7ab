package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.ServerConfig;
import com.belrazo.binder.board.BinderTypes.AccessLevel;
import com.belrazo.binder.board.BinderTypes.BoardInvitedState;
import com.belrazo.binder.board.BinderTypes.SessionState;
import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.offline.OfflineRequestQueue;
import com.belrazo.binder.reactor.ResponseCallback;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages;
import com.belrazo.proto.BelrazoMessages.BoardMember;
import com.belrazo.proto.BelrazoMessages.BoardNote;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.BoardTodo;
import com.belrazo.proto.BelrazoMessages.FileInfo;
import com.belrazo.proto.BelrazoMessages.GroupInfo;
import com.belrazo.proto.BelrazoMessages.GroupMember;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.BoardPageGroup;
import com.belrazo.proto.BelrazoMessages.ResourceItem;
import com.belrazo.proto.BelrazoMessages.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**********************************************************************
 * The class is a wrapper around the board information in board list.
 **********************************************************************/
public class BoardState implements ResponseCallback {


    private static final Logger LOG = LoggerFactory.getLogger(BoardState.class);
    private BinderManager session = null;
    
    private BelrazoMessages.UserBoard board;
    private MeetProvider helper;
    private Object placeholder = null;
    
    private BoardCallback callback;
    private boolean pendingRefresh;
    private boolean dirty;
        
    /********************************************
     * Constructor
     ********************************************/
    public BoardState(BinderManager session) {
        this.session = session;
    }
    
    //========================================================================
    public void setHelper(MeetProvider helper) {
        this.helper = helper;
    }


    // ------------------------------------------------------------------------
    // set board wrapper object
    // ------------------------------------------------------------------------
    public void setBoard(BelrazoMessages.UserBoard board)
    {
        this.board = board;
    }

    // ------------------------------------------------------------------------
    // set board info, init a user board object and sets the board
    // ------------------------------------------------------------------------
    public void setBoardInfo(BelrazoMessages.BoardInfo info)
    {
        BelrazoMessages.UserBoard.Builder builder = BelrazoMessages.UserBoard.newBuilder();
        builder.setBoard(info);
        this.board = builder.build();
    }


    // ------------------------------------------------------------------------
    // Get raw board data
    // ------------------------------------------------------------------------
    public BelrazoMessages.UserBoard getBoard()
    {
        return board;
    }


    // ------------------------------------------------------------------------
    // Get board ID
    // ------------------------------------------------------------------------
    public long getBoardId()
    {
        return board != null ? board.getSequence() : 0;
    }


    // ------------------------------------------------------------------------
    // Get board number
    // ------------------------------------------------------------------------
    public long getBoardNumber()
    {
        return board != null ? board.getBoardNumber() : 0;
    }

    //========================================================================
    // get the board member role
    //========================================================================
    public BoardInvitedState getMemberRole() 
    {
        if (board != null && board.hasStatus()) {
            return BoardInvitedState.valueOf(board.getStatus().name());
        }
        return null;
    }
    
    /********************************************************************
     * check if the board is enabled
     * 
     * @return return true if enabled
     ********************************************************************/
    public boolean isEnabled() {
        if (board != null && board.hasEnabled()) {
            return board.getEnabled();
        }
        return false;
    }
    //========================================================================
    /********************************************************************
     * get current user access control
     * 
     * @return AccessLevel, BOARD_NO_ACCESS if user is not in board
     ********************************************************************/
    public AccessLevel getAccessLevel()
    {
        AccessLevel role;
        if (session == null || board == null || !board.hasBoard() || board.getBoard().getMembersCount() == 0) {
            role = AccessLevel.BOARD_NO_ACCESS;
        } else {
            BelrazoMessages.BoardInfo board = this.board.getBoard();
            String accountId = BinderManager.getSessionKey();
            if (StringUtils.isEmpty(accountId)) {
                role = AccessLevel.BOARD_NO_ACCESS;
            } else {
                BoardMember level = null;
                List<BoardMember> levels = new ArrayList<BoardMember>();
                for (BoardMember i : board.getMembersList()) {
                    if (i.getIsDeleted()) {
                        continue;
                    }
                    if (i.hasGroup() && i.getGroup().hasType() && i.getGroup().getType() == BelrazoMessages.GroupType.GROUP_TYPE_ORG) {
                        continue;
                    }
                    // Check if the current user is a member of the group.
                    if (i.hasGroup() && i.getGroup().hasId()) {
                        GroupInfo team = this.session.getContactManager().findGroup(i.getGroup().getId());
                        if (team != null) {
                            for (GroupMember groupMember : team.getMembersList()) {
                                if (groupMember.getIsDeleted()) {
                                    continue;
                                }
                                if (groupMember.getStatus() == BelrazoMessages.GroupUserStatus.GROUP_MEMBER && groupMember.hasUser()) {
                                    if (groupMember.getUser().hasId() && groupMember.getUser().getId().equals(accountId)) {
                                        levels.add(i);
                                        break;
                                    }
                                }
                            }
                        }
                        continue;
                    }
                    if (i.hasUser() && i.getUser().hasId() && i.getUser().getId().equals(accountId)) {
                        level = i;
                    }
                }
                if (levels.size() > 0) {
                    Collections.sort(levels, new NumberComparator(this));
                    BelrazoMessages.BoardAccessType teamLevel = levels.get(0).getType();
                    if (level != null) {
                        BelrazoMessages.BoardAccessType level2 = level.getType();
                        role = teamLevel.getNumber() > level2.getNumber() ? AccessLevel.valueOf(teamLevel.name())
                                : AccessLevel.valueOf(level2.name());
                    } else {
                        role = AccessLevel.valueOf(teamLevel.name());
                    }
                } else if (level != null) {
                    role = AccessLevel.valueOf(level.getType().name());
                } else {
                    LOG.error("user not in member list, user=" + this.session.getUserSession().getUserId() + ", board=" + this.board.getBoard().getId());
                    role = AccessLevel.BOARD_NO_ACCESS;
                }
            }
        }

        return role;
    }
    
    /********************************************************************
     * check if current user is the member of the board
     * 
     * @return return true if user is the member
     ********************************************************************/
    public boolean isCurrentUserMember() {
        boolean member = false;
        
        String accountId = session.getContactManager().getOrgId();
        
        if (StringUtils.isEmpty(accountId)) {
            return false;
        }
        
        // check board members
        if (board != null && board.getBoard() != null && board.getBoard().getMembersCount() > 0) {
            List<BoardMember> members = board.getBoard().getMembersList();
            for (BoardMember i : members) {
                if (i.getGroup() != null && i.getGroup().getId().equals(accountId)) {
                    member = true;
                    break;
                }
            }
        }
        
        return member;
    }

    // ------------------------------------------------------------------------
    // get board uid
    // ------------------------------------------------------------------------
    public String getBoardUid()
    {
        String boardUid = null;
        if (board != null && board.hasBoard()) {
            boardUid = board.getBoard().getId();
        }
        return boardUid;
    }



    // ------------------------------------------------------------------------
    // get BoardName.
    // ------------------------------------------------------------------------
    public String getBoardName() {
        String title = null;
        
        // first check the title kept by the heartbeat manager
        String boardUid = getBoardUid();
        if (StringUtils.isNotEmpty(boardUid)) {
            title = this.session.getHeartbeatManager().getBoardTitle(boardUid);
            if (StringUtils.isNotEmpty(title)) {
                return title;
            }
        }

        // fall back to the board name
        if (board != null && board.hasBoard()) {
            title = board.getBoard().getName();
        } 

        return title;
    }



    // ------------------------------------------------------------------------
    // get the display thumbnail url.
    // ------------------------------------------------------------------------
    public String getThumbnailUrl() {
        String url = null;
        String thumbnailUrl = this.session.getHeartbeatManager().getLocalId(this.getBoardUid());
        if (board != null && board.hasBoard()) {
            BelrazoMessages.BoardInfo boardInfo = board.getBoard();
            BelrazoMessages.FileInfo thumbnailInfo = OfflineMerger.findBySequence(boardInfo.getFilesList(), boardInfo.getThumbnailSequence());
            if (thumbnailInfo != null)  {
                if (thumbnailInfo.hasThumbnail() && thumbnailInfo.getThumbnail().length() != 0) {
                    if (helper == null) {
                        if (session != null) {
                            url = session.getPresenceManager().resolveLocalPath(thumbnailInfo.getThumbnail());
                        }
                    } else {
                        String thumbnailUrl2;
                        // choose url hierarchy
                        if (board.hasSequence())
                            thumbnailUrl2 = "/user/board/" + board.getSequence() + "/" + thumbnailInfo.getSequence();
                        else
                            thumbnailUrl2 = "/board/" + boardInfo.getId() + "/" + thumbnailInfo.getSequence();
                        
                        // get the thumbnail URL first
                        url = helper.buildMeetLink(thumbnailInfo.getThumbnail(), thumbnailUrl2, this);
                        if (url == null) {
                            this.pendingRefresh = true;
                        }

                        // use local URL if possible
                        if (StringUtils.isNotEmpty(thumbnailUrl)) {
                            url = thumbnailUrl;
                        }
                        
                    }
                } else {
                    // use local URL
                    url = thumbnailUrl;
                }
            }
        }
        
        return url;
    }



    // ------------------------------------------------------------------------
    // get ownerMember.
    // ------------------------------------------------------------------------
    public Member getOwnerMember()
    {
        Member ownerMember = null;
        if (board != null && board.hasBoard()  && board.getBoard().getMembersCount() != 0) {
            BelrazoMessages.BoardInfo boardInfo = board.getBoard();
            for (BoardMember user: boardInfo.getMembersList()) {
                if (user.getIsDeleted()) {
                    continue;
                }
                if (user.getType() == BelrazoMessages.BoardAccessType.BOARD_OWNER) {
                    ownerMember = new Member(this.session);
                    ownerMember.setProvider(helper, this);
                    ownerMember.setMember(user, boardInfo.getId());
                    break;
                }
            }

        }
        return ownerMember;
    }

    // ------------------------------------------------------------------------
    // check if current user is the owner of the board.
    // ------------------------------------------------------------------------
    public boolean isCurrentUserOwner()
    {
        if (board != null && board.hasBoard()) {
            for (BoardMember i: board.getBoard().getMembersList()) {
                if (i.getIsDeleted()) {
                    continue;
                }
                if (i.hasUser()) {
                    if (i.getUser().hasId() &&
                        session != null) {
                        LOG.debug("user id=" + i.getUser().getId() +
                                  ", type=" + i.getUser().getType() +
                                  ", name=" + i.getUser().getName() + 
                                  ", currentUserId=" + this.session.getUserSession().getUserId());
                        if (i.getType() == BelrazoMessages.BoardAccessType.BOARD_OWNER) {
                            return i.getUser().getId().equals(this.session.getUserSession().getUserId());
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * check if current user is in the board.
     * 
     */
    public boolean isCurrentUserInBoard()
    {
        if (board != null && board.hasBoard()) {
        	
        	String userId = this.session.getUserSession().getUserId();
        	if(StringUtils.isEmpty(userId)) {
        		return false;
        	}
        	
            for (BoardMember i: board.getBoard().getMembersList()) {
                if (i.getIsDeleted()) {
                    continue;
                }
                if (i.hasUser()) {
                    if (i.getUser().hasId() &&
                        session != null) {
                        LOG.debug("user id=" + i.getUser().getId() +
                                  ", type=" + i.getUser().getType() +
                                  ", name=" + i.getUser().getName() + 
                                  ", currentUserId=" + this.session.getUserSession().getUserId());
                        if (i.getUser().getId().equals(userId)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    // ------------------------------------------------------------------------
    // get canEdit.
    // ------------------------------------------------------------------------
    public boolean canEdit()
    {
        return isCurrentUserOwner() || this.getAccessLevel() == AccessLevel.BOARD_READ_WRITE;
    }



    // ------------------------------------------------------------------------
    // get startTime.
    // ------------------------------------------------------------------------
    public long getStartTime()
    {
        return board != null && board.hasBoard() ? 
               board.getBoard().getStartTime() : 0;
    }



    // ------------------------------------------------------------------------
    // get endTime.
    // ------------------------------------------------------------------------
    public long getEndTime()
    {
        return board != null && board.hasBoard() ? 
               board.getBoard().getEndTime() : 0;
    }



    // ------------------------------------------------------------------------
    // get updateTime 
    // ------------------------------------------------------------------------
    public long getUpdatedTime()
    {
        return board != null && board.hasBoard() ? 
               board.getBoard().getUpdatedTime() : 0;
    }



    // ------------------------------------------------------------------------
    // get createdTime 
    // ------------------------------------------------------------------------
    public long getCreatedTime()
    {
        return board != null && board.hasBoard() ? 
               board.getBoard().getCreatedTime() : 0;
    }



    // ------------------------------------------------------------------------
    // get members.
    // ------------------------------------------------------------------------
    public List<Member> getMembers()
    {
        List<Member> members = null;
        if (board != null && board.hasBoard() && board.getBoard().getMembersCount() != 0) {
            members = new Vector<Member>();
            BelrazoMessages.BoardInfo boardInfo = board.getBoard();
            for (BoardMember user: boardInfo.getMembersList()) {
                if (user.getIsDeleted()) {
                    continue;
                }
                Member member = new Member(this.session);
                member.setProvider(helper, this);
                member.setMember(user, boardInfo.getId());
                members.add(member);
            }
        }
        return members;
    }



    // ------------------------------------------------------------------------
    // get the current user Member
    // ------------------------------------------------------------------------
    public Member getCurrentUserMember() {
        Member currentUserMember = null;
        if (board != null && board.hasBoard() && board.getBoard().getMembersCount() != 0) {
            BoardMember candidate = null;
            BoardMember user = null;
            BelrazoMessages.BoardInfo boardInfo = board.getBoard();
            for (BoardMember i: boardInfo.getMembersList()) {
                if (i.getIsDeleted()) {
                    continue;
                }
                if (i.getUser().getId().equals(this.session.getUserSession().getUserId())) {
                    user = i;
                }
                if (i.hasGroup() && i.getGroup().hasId() && StringUtils.isNotEmpty(i.getGroup().getId())) {
                    GroupInfo group = this.session.getContactManager().findGroup(i.getGroup().getId());
                    if (group != null && group.getType() == BelrazoMessages.GroupType.GROUP_TYPE_TEAM) {
                        candidate = i;
                        break;
                    }
                }
            }
            
            if (candidate == null) {
                candidate = user;
            }
            
            if (candidate != null) {
            	currentUserMember = new Member(this.session);
                currentUserMember.setProvider(helper, this);
                currentUserMember.setMember(candidate, boardInfo.getId());
            }
        }
        return currentUserMember;
    }
    


    public void resetPendingRefresh() {
        this.pendingRefresh = false;
    }
    
    public float getProgress() {
        if (board == null) {
            return 0f;
        } else if (board.hasOrder()) {
            return StringUtils.parseFloat(board.getOrder());
        } else {
            return board.getSequence();
        }
    }

    /********************************************
     * Get the unread message count
     ********************************************/
    public long getUnreadCount() {
        return UserItem.getMemberUserId(this.session, this);
    }
   
    public int compareByRank(BoardState other) {
        int rc = 1;
        
        if (other != null) {
            if (this.getProgress() < other.getProgress()) {
                rc = -1;
            } else if (this.getProgress() > other.getProgress()) {
                rc = 1;
            } else {
                // sort by name
                rc = compareByName(other);
            }
        } 
        
        return rc;
    }
    
    public int compareByName(BoardState other) {
        int rc = 1;
        
        String otherName = other != null ? other.getBoardName() : null;
        
        if (this.getBoardName() == null) {
            rc = -1;
        } else if (other == null || otherName == null) {
            rc = 1;
        } else {
            rc = this.getBoardName().compareToIgnoreCase(otherName);
        }
        
        return rc;
    }
    
    //========================================================================
    public void markDirty(boolean dirty) {
        this.dirty = true;
    }
    
    public boolean isDirty() {
        return this.dirty;
    }
    
    /********************************************
     * check if this is read only board
     ********************************************/
    public boolean isReadOnly() {
        return board != null && board.hasBoard() ? board.getBoard().getReadOnly() : false;
    }
    
    /********************************************
     * check if this is team board
     ********************************************/
    public boolean isTeamBoard() {
        if (board != null && board.hasBoard() && board.hasTeamInfo() && board.getBoard().getMembersCount() > 0) {
            for (BoardMember user : board.getBoard().getMembersList()) {
                if (!user.getIsDeleted()) {
                    if (user.hasGroup()) {
                        if (user.getGroup().getType() == BelrazoMessages.GroupType.GROUP_TYPE_TEAM) {
                            return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
    /********************************************
     * Get the group assigned to the board
     ********************************************/
    public List<GroupWrapper> getMemberGroups() {
        List<GroupWrapper> groups = null;
        if (board != null && board.hasBoard() && board.getBoard().getMembersCount() > 0) {
            groups = new ArrayList<GroupWrapper>();
            for (BoardMember user : board.getBoard().getMembersList()) {
                if (!user.getIsDeleted()) {
                    if (user.hasGroup()) {
                        if (user.getGroup().getType() != BelrazoMessages.GroupType.GROUP_TYPE_ORG) {
                            GroupWrapper group = new GroupWrapper(this.session);
                            group.setListener(this.helper);
                            group.createGroup(user.getGroup());
                            groups.add(group);
                        }
                    }
                }
            }
        }
        return groups;
    }
    
    /********************************************
     * Get the archived flag
     ********************************************/
    public boolean isArchived() {
        return board != null && board.hasBoard() ? board.getBoard().getArchived() : false;
    }
    
    //=============================================================================
    public long getSessionNumber() {
        return board != null && board.hasBoard() && board.getBoard().getFeedsCount() > 0 ? 
                board.getBoard().getFeeds(0).getSequence() : 0;
    }
    //=============================================================================
    public static FeedItem mergeBoardUpdate(BinderManager session, BelrazoMessages.BoardInfo board, BelrazoMessages.ObjectFeed message) {
        FeedItem merged = null;
        
        if (board == null || message == null) {
            return merged;
        }
        
        BelrazoMessages.ObjectFeed.Builder builder = 
                BelrazoMessages.ObjectFeed.newBuilder();
        builder.mergeFrom(message);
        
        // add the message with a user info
        if (message.getActor() != null && message.getActor().hasId()) {
            if (board.getMembersCount() > 0) {
                for (BoardMember member : board.getMembersList()) {
                    if ((member.getUser().hasId() && message.getActor().hasId() && member.getUser().getId().equals(message.getActor().getId())) ||
                        (member.getUser().hasEmail() && message.getActor().hasEmail() && member.getUser().getEmail().equals(message.getActor().getEmail()))) {
                        if (message.getActor().getGroupsCount() > 0) {
                            // copy the member's user info with the groups of the message
                            BelrazoMessages.UserInfo.Builder info = 
                                    BelrazoMessages.UserInfo.newBuilder();
                            info.mergeFrom(member.getUser());
                            info.clearGroups();

                            for (BelrazoMessages.UserGroup group : message.getActor().getGroupsList()) {
                                info.addGroups(group);
                            }
                            builder.setActor(info.build());
                        } else {
                            // add the user sent the message
                            BelrazoMessages.UserInfo.Builder info = 
                                    BelrazoMessages.UserInfo.newBuilder();
                            info.mergeFrom(member.getUser());
                            info.clearGroups();
                            builder.setActor(info.build());
                        }
                        break;
                    }
                }
            }
        } else {
            // no user id in the message, look the member up by its group
            if (message.getActor() != null && message.getActor().getGroupsCount() > 0) {
                // use the first group
                String teamId = message.getActor().getGroups(0).getGroup().getId();
                if (StringUtils.isNotEmpty(teamId)) {
                    for (BoardMember member : board.getMembersList()) {
                        if (member.hasGroup()) {
                            if (teamId.equals(member.getGroup().getId())) {
                                builder.setActor(member.getUser());
                                break;
                            }
                        }
                    }
                }
            }
        }
        
        BelrazoMessages.BoardInfo.Builder newBoard = 
                BelrazoMessages.BoardInfo.newBuilder();
        newBoard.mergeFrom(board);
        
        // keep the original uid
        String uid = board.getId();
        if (uid != null && uid.length() > 0) {
            newBoard.setId(uid);
        }
        
        // reset the board content before merging
        newBoard.clearPageGroups();
        newBoard.clearNotes();
        newBoard.clearMembers();
        newBoard.clearFeeds();
        newBoard.clearResources();
        newBoard.clearComments();

        newBoard.clearPages();
        newBoard.clearFiles();
        newBoard.clearTodos();
        newBoard.clearActivities();
        newBoard.clearNames();
        
        newBoard.clearFeeds();
        
        // merge members
        for (int i=0; i<message.getBoard().getMembersCount(); i++) {
            BoardMember newMember = message.getBoard().getMembers(i);
            BoardMember oldMember = OfflineMerger.findBySequence(board.getMembersList(), newMember.getSequence());
            if (oldMember == null) {
                newBoard.addMembers(newMember);
            } else {
                newBoard.addMembers(oldMember);
            }
        }
        
        // merge resources
        for (int i=0; i<message.getBoard().getResourcesCount(); i++) {
            ResourceItem newResource = message.getBoard().getResources(i);
            boolean replaced = false;
            for (ResourceItem oldResource : board.getResourcesList()) {
                if ((newResource.hasSequence() && (oldResource.getSequence() == newResource.getSequence())) ||
                    (newResource.hasClientUuid() && (oldResource.getClientUuid().equals(newResource.getClientUuid())))) {
                    newBoard.addResources(oldResource);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                newBoard.addResources(newResource);
            }
        }
        
        // merge page groups
        for (int i=0; i<message.getBoard().getPageGroupsCount(); i++) {
            BoardPageGroup newPage = message.getBoard().getPageGroups(i);
            boolean replaced = false;
            for (BoardPageGroup oldPage : board.getPageGroupsList()) {
                if ((newPage.hasSequence() && (oldPage.getSequence() == newPage.getSequence())) ||
                    (newPage.hasClientUuid() && (oldPage.getClientUuid().equals(newPage.getClientUuid())))) {
                    newBoard.addPageGroups(oldPage);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                newBoard.addPageGroups(newPage);
            }
        }
        
        // merge pages
        for (int i=0; i<message.getBoard().getPagesCount(); i++) {
            BoardPage newPage = message.getBoard().getPages(i);
            boolean replaced = false;
            for (BoardPage oldPage : board.getPagesList()) {
                if ((newPage.hasSequence() && (oldPage.getSequence() == newPage.getSequence())) ||
                    (newPage.hasClientUuid() && (oldPage.getClientUuid().equals(newPage.getClientUuid())))) {
                    newBoard.addPages(oldPage);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                newBoard.addPages(newPage);
            }
        }
        
        // merge files
        for (int i=0; i<message.getBoard().getFilesCount(); i++) {
            FileInfo newFile = message.getBoard().getFiles(i);
            boolean replaced = false;
            for (FileInfo oldFile : board.getFilesList()) {
                if ((newFile.hasSequence() && (oldFile.getSequence() == newFile.getSequence())) ||
                    (newFile.hasClientUuid() && (oldFile.getClientUuid().equals(newFile.getClientUuid())))) {
                    newBoard.addFiles(oldFile);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                newBoard.addFiles(newFile);
            }
        }
        
        // merge todos
        for (int i=0; i<message.getBoard().getTodosCount(); i++) {
            BoardTodo newTodo = message.getBoard().getTodos(i);
            boolean replaced = false;
            for (BoardTodo oldTodo : board.getTodosList()) {
                if ((newTodo.hasSequence() && (oldTodo.getSequence() == newTodo.getSequence())) ||
                    (newTodo.hasClientUuid() && (oldTodo.getClientUuid().equals(newTodo.getClientUuid())))) {
                    newBoard.addTodos(oldTodo);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                newBoard.addTodos(newTodo);
            }
        }
        
        // merge names
        for (int i=0; i<message.getBoard().getNamesCount(); i++) {
            newBoard.addNames(message.getBoard().getNames(i));
        }
        
        // merge comments
        for (int i=0; i<message.getBoard().getCommentsCount(); i++) {
            newBoard.addComments(message.getBoard().getComments(i));
        }
        newBoard.addAllMentions(message.getBoard().getMentionsList());
        
        // merge notes
        for (int i=0; i<message.getBoard().getNotesCount(); i++) {
            BoardNote newNote = message.getBoard().getNotes(i);
            boolean replaced = false;
            for (BoardNote oldNote : board.getNotesList()) {
                if ((newNote.hasSequence() && (oldNote.getSequence() == newNote.getSequence())) ||
                    (newNote.hasClientUuid() && (oldNote.getClientUuid().equals(newNote.getClientUuid())))) {
                    newBoard.addNotes(oldNote);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                newBoard.addNotes(newNote);
            }
        }
        
        builder.setBoard(newBoard.build());
        merged = new FeedItem(session);
        merged.setProvider((GroupApi) null);
        merged.setEntry(builder.build());
        return merged;
    }
    //========================================================================
    /********************************************************************
     * get board session
     * 
     * @return FeedItem if the board has the session info, otherwise
     * return null
     ********************************************************************/
    public FeedItem getSession() {
        FeedItem session = null;
        
        if (board != null && board.hasBoard() && board.getBoard().getFeedsCount() > 0) {
            BelrazoMessages.ObjectFeed message = board.getBoard().getFeeds(0);
            BelrazoMessages.BoardInfo board = this.board.getBoard();
            
            session = mergeBoardUpdate(this.session, board, message);
            
        }
        
        return session;
    }
    
    //========================================================================
    /********************************************
     * Get flagged status of the board.
     * Returns true if it is flagged, otherwise false.
     ********************************************/
    public boolean isCurrentUserFlagged() {
        boolean flagged = false;

        if (board != null && board.hasBoard() && board.getBoard().getMembersList() != null) {
            if (!board.hasFlagged()) {
                for (BoardMember user : board.getBoard().getMembersList()) {
                    if (!user.getIsDeleted() && user.getUser().getId().equals(this.session.getUserSession().getUserId())) {
                        flagged = user.getFlagged();
                        break;
                    }
                }
            } else {
                flagged = board.getFlagged();
            }
        }
        return flagged;
    }
    //========================================================================
    public boolean isSameBoard(BoardState other) {
        boolean same = false;
        
        if (other != null) {
            if (this == other) {
                same = true;
            } else {
                if (!StringUtils.isEmpty(this.getBoardUid())
                        && !StringUtils.isEmpty(other.getBoardUid())) {
                    if (this.getBoardUid().equals(other.getBoardUid())) {
                        same = true;
                    }
                }
            }
        }
        
        return same;
    }
    //========================================================================
    @Override
    public void onResponse(Response response, OfflineRequest request,
            Object placeholder) {
        if (!(placeholder instanceof String)) {
            return;
        }
        
        String type = (String) placeholder;
        if (type.equals("BOARD")) {
            if (response.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS) {
                if (this.callback != null) {
                    this.callback.onSuccess();
                }
            } else {
                if (this.callback != null) {
                    this.callback.onError(response.getCode().getNumber(), response.getMessage());
                }
            }
        }
    }
    //========================================================================
    /**
     * Get the pending offline request count from each board.
     */
    public int getPendingCount() {
        int count = 0;
        
        // a board with pending requests in the heartbeat manager reports no count
        String uid = getBoardUid();
        if (StringUtils.isNotEmpty(uid) && this.session.getHeartbeatManager().isPendingBoard(uid)) {
            return count;
        }
        
        if (board != null && board.hasPendingCount()) {
            count = (int) board.getPendingCount();
        }
        
        return count;
    }
    //=============================================================================
    /************************************************************
     * Called to check if a board has no pages.
     *************************************************************/
    public boolean hasNoPages() {
        boolean nopage = false;
        
        if (board == null || !board.hasBoard()) {
            return true;
        }

        if (BoardState.isActiveBoard(board.getBoard())) {
            if (board.getBoard().getNoPages() || (board.getBoard().getNotesCount() > 0 &&
                    board.getBoard().getNotes(0).getIsDeleted())) {
                nopage = true;
            }
        } else {
            nopage = board.getBoard().getNoPages();
        }

        return nopage;
    }
    //=============================================================================
    public static boolean isActiveBoardSession(BelrazoMessages.UserBoard board) {
        boolean active = false;
        
        if (board == null) {
            return false;
        }
        
        active = isActiveBoard(board.getBoard());
        
        return active;
    }
    //=============================================================================
    public static boolean isActiveBoard(BelrazoMessages.BoardInfo board) {
        boolean active = false;

        if (board == null) {
            return false;
        }
        
        
        // check to see if it is active
        if (!board.getNoPages() && board.getIsSessionBoard() && 
            board.getNotesCount() > 0 &&
            !board.getNotes(0).getIsDeleted()) {
            active = true;
        } 
        
        return active;
    }
    //=============================================================================
    /************************************************************
     * Called to check if an active board is really active.
     *************************************************************/
    public boolean isActive() {
        boolean active = false;
        
        if (board != null && board.hasBoard()) {
            active = isActiveBoard(board.getBoard());
        } 
        
        return active;
    }
    //=============================================================================
    public static boolean isEndedBoard(BelrazoMessages.BoardInfo board) {
        boolean inactive = true;
        
        if (board != null) {
            // only check the session status of an active board.
            if (isActiveBoard(board)) {
                // check to see if it is running
                if (board.getNotes(0).getSession().getStatus() == BelrazoMessages.SessionStatus.SESSION_ENDED) {
                    inactive = true;
                } 
                else {
                    inactive = false;
                }
            }
        }
        
        return inactive;
    }
    //=============================================================================
    /************************************************************
     * Called to check if the board session has ended.
     *************************************************************/
    public boolean isEnded() {
        boolean inactive = true;
        
        if (board != null && board.hasBoard()) {
            inactive = isEndedBoard(board.getBoard());
        } 
        
        return inactive;
    }
    //=============================================================================
    public static boolean isStartedBoard(BelrazoMessages.BoardInfo board) {
        boolean started = true;
        
        if (board != null) {
            // only check the session status of an active board.
            if (isActiveBoard(board)) {
                if (board.getNotes(0).getSession().getStatus() == BelrazoMessages.SessionStatus.SESSION_STARTED) {
                    started = true;
                } else {
                    started = false;
                }
            } 
        }
        
        return started;
    }
    //=============================================================================
    /************************************************************
     * Called to check if an active board is really started.
     *************************************************************/
    public boolean isStarted() {
        boolean started = false;
        if (board != null && board.hasBoard()) {
            started = isStartedBoard(board.getBoard());
        } 
        return started;
    }
    //=============================================================================
    //=============================================================================
    public SessionState getSessionStatus() {
        SessionState status = null;
        if (board != null && board.hasBoard() && isActive()) {
            status = SessionState.fromNumber(board.getBoard().getNotes(0).getSession().getStatus().getNumber());
        }
        
        return status;
    }
    //=============================================================================
    /************************************************************
     * Called to get the key of the current active session.
     *************************************************************/
    public String getCurrentSessionTitle() {
        String title = null;
        if (board != null && board.hasBoard() && isActive()) {
            title = board.getBoard().getNotes(0).getSession().getSessionKey();
        }
        return title;
    }
    //=============================================================================
    /************************************************************
     * Called to get the  startTime of the current active session.
     *************************************************************/
    public long getSessionStartTime() {
        long startTime = 0;
        if (board != null && board.hasBoard() && isActive()) {
            startTime = board.getBoard().getNotes(0).getSession().getStartTime();
        }
        return startTime;
    }
    //=============================================================================
    /************************************************************
     * Called to get the endTime of the current active session.
     *************************************************************/
    public long getSessionEndTime() {
        long endTime = 0;
        if (board != null && board.hasBoard() && isActive()) {
            endTime = board.getBoard().getNotes(0).getSession().getEndTime();
        }
        return endTime;
    }
    //=============================================================================
    /************************************************************
     * Called to get the duration of the current active session.
     *************************************************************/
    public long getSessionDuration() {
        long duration = 0;
        if (board != null && board.hasBoard() && isActive()) {
            duration = board.getBoard().getNotes(0).getSession().getDuration();
        }
        return duration;
    }
    //=============================================================================
    /************************************************************
     * Called to get the count of the current active session.
     *************************************************************/
    public long getSessionCount() {        
        long count = 0;
        if (board != null && board.hasBoard() && isActive()) {
            count = board.getBoard().getNotes(0).getSession().getCount();
        }
        return count;
    }
    //=============================================================================
    /************************************************************
     * Called to get the first page url of the session
     *************************************************************/
    public String getFirstPageUrl() {
        String url = "";
        if (board == null || !board.hasBoard()) {
            return url;
        }
        
        if (board.getBoard().getNotesCount() > 0) {
            url = board.getBoard().getNotes(0).getSession().getFirstPageUrl();
        }
        
        return url;
    }
    //=============================================================================
    /************************************************************
     * Called to get the url of the current active session.
     *************************************************************/
    public String getSessionUrl() {
        String url = "";
        if (board == null || !board.hasBoard()) {
            return url;
        }

        if (board.getBoard().getNotesCount() > 0) {
            String token = board.getBoard().getNotes(0).getSession().getSessionKey();
            if (token != null && token.length() > 0) {
                url = ServerConfig.serverUrl + "/" + token;
            }
        }
        return url;
    }
    //=============================================================================
    /************************************************************
     * Called to get the size of the board.
     *************************************************************/
    public long getSize() {        
        long size = 0;
        if (board != null && board.hasBoard()) {
            size = board.getSize();
        }
        return size;
    }
    //=============================================================================
    /************************************************************
     * Called to get the favorite flag of the board.
     *************************************************************/
    public boolean isEnabledFlag() {
        boolean flag = false;
        if (board != null && board.hasBoard()) {
            flag = board.getIsFavorite();
        }
        return flag;
    }
    //=============================================================================
    /************************************************************
     * Called to get the pageViews of the board.
     *************************************************************/
    public long getPageViews() {        
        long pages = 0;
        if (board != null && board.hasBoard()) {
            pages = board.getBoard().getPageViews();
        }
        return pages;
    }
    //=============================================================================
    public List<BoardItem> getFilteredItems() {
        List<BoardItem> filteredItems = null;
        
        if (board == null || !board.hasBoard()) {
            return null;
        }
        
        filteredItems = new ArrayList<BoardItem>();
        
        // check the todo list
        if (board.getBoard().getTodosCount() != 0) {
            String currentId = BinderManager.getSessionKey();
            if (!StringUtils.isEmpty(currentId)) {
                Member member = getCurrentUserMember();
                
                // find the member id represents the current user
                List<Member> members = getMembers();
                if (members == null || members.size() == 0) {
                    return null;
                }
                
                for (Member i : members) {
                    if (!i.isGroup() && !StringUtils.isEmpty(i.getUserId()) && i.getUserId().equals(currentId)) {
                        member = i;
                        break;
                    }
                }
                
                for (BelrazoMessages.BoardTodo todo : board.getBoard().getTodosList()) {
                    if (!todo.getIsDeleted()) {
                        long assignedId = todo.getAssigneeId();
                        if (assignedId > 0) {
                            // check if this todo is assigned to the current user
                            if (member != null && member.getSequence() == assignedId) {
                                Member assigner = this.findMemberById(todo.getCreator().getSequence());
                                BoardItem item = new BoardItem(this.session);
                                item.setFallbackSources(this.helper, assigner, this.board.getBoard().getId());
                                item.setItem(todo);
                                filteredItems.add(item);
                            }
                        }
                    }
                }
                Collections.sort(filteredItems, new BoardItemComparator());
                return filteredItems;
            }
        }
        
        return null;
    }
    //=============================================================================
    private Member findMemberById(long memberId) {
        if (board == null || !board.hasBoard()) {
            return null;
        }
        
        Member member = null;
        BelrazoMessages.BoardInfo board = this.board.getBoard();
        if (board.getMembersCount() != 0) {
            for (BelrazoMessages.BoardMember user: board.getMembersList()) {
                if (user.getIsDeleted()) {
                    continue;
                }
                if (user.getSequence() == memberId) {
                    member = new Member(this.session);
                    member.setProvider(this.helper, this);
                    member.setMember(user, board.getId());
                    break;
                }
            }
        }
        
        return member;
    }
    //=============================================================================
    /************************************************************
    * Called to get the file matching the current session.
    *************************************************************/
    public com.belrazo.binder.board.BoardPage getSubscriptionInfo() {
        com.belrazo.binder.board.BoardPage resource = null;
    
        if (board == null || !board.hasBoard()) {
            return null;
        }
        
        if (board.getBoard().getNotesCount() > 0) {
            long sessionId = board.getBoard().getNotes(0).getSession().getFileSequence();
            
            if (sessionId > 0 && board.getBoard().getFilesCount() > 0) {
                FileInfo info = null;
                for (FileInfo i : board.getBoard().getFilesList()) {
                    if(i.getSequence() == sessionId) {
                        info = i;
                        break;
                    }
                }
                if (info != null) {
                    // create  a resource
                    resource = new com.belrazo.binder.board.BoardPage(this.session);
                    resource.setLoader(this.helper);
                    resource.setResource(info, this.board.getBoard().getId());
                }
            }
        }
        return resource;
    }
    //=============================================================================
    public boolean hasUnreadItems() {
        boolean hasUnread = false;
        
        if (!this.isDirty()) {
            return false;
        }
        
        if (!this.isCurrentUserInBoard()) {
            return false;
        }
        
        String boardUid = this.getBoardUid();
        if (StringUtils.isEmpty(boardUid)) {
            return false;
        }
        
        // check if there is offline request
        if (this.session.getHeartbeatManager().isPendingBoard(boardUid)) {
            return false;
        }
        
        // get the saved session number
        OfflineRequestQueue requestQueue = this.session.getUserSession().getUserInfo();
        if (requestQueue == null || requestQueue.getBoard() == null) {
            return false;
        }
        
        String tagKey = "Board_" + boardUid;
        List<BelrazoMessages.UserTag> tagList = requestQueue.getBoard().getTagsList();
        if (tagList != null && tagList.size() > 0) {
            for (BelrazoMessages.UserTag tag : tagList) {
                if (tag.getName().equalsIgnoreCase(tagKey)) {
                    // verify the session counter
                    String savedSessionNumber = tag.getValue();
                    long savedNumber = !StringUtils.isEmpty(savedSessionNumber) ? Long.parseLong(savedSessionNumber) : 0;
                    long number = this.getSessionNumber();
                    hasUnread = number > savedNumber ? true : false;
                    return hasUnread;
                }
            }
        }
        
        // unread board
        hasUnread = true;
        
        return hasUnread;
    }
    //=============================================================================
    public static interface BoardCallback {
        public void onSuccess();
        public void onError(int errorCode, String errorMsg);
    }
    //=============================================================================
    //=============================================================================
    private boolean orgBoard;

    public long getSequence() {
        return getBoardId();
    }

    /**
     * The binder's id (its uid).
     */
    public String getId() {
        return getBoardUid();
    }

    public String getName() {
        return getBoardName();
    }

    public String getTitle() {
        return getBoardName();
    }

    /**
     * The raw binder record, or null.
     */
    public BelrazoMessages.BoardInfo getBoardData() {
        return board != null && board.hasBoard() ? board.getBoard() : null;
    }

    /**
     * Key of this user board, its sequence as text; null without a board.
     */
    public String getMemberKey() {
        return board != null ? String.valueOf(board.getSequence()) : null;
    }

    public void setDataSource(MeetProvider helper) {
        setHelper(helper);
    }

    public boolean isOwner() {
        return isCurrentUserOwner();
    }

    public Member getOwner() {
        return getOwnerMember();
    }

    /**
     * The user who created the binder: its owner.
     */
    public Member getCreator() {
        return getOwnerMember();
    }

    public BoardInvitedState getMemberState() {
        return getMemberRole();
    }

    /**
     * Number of members that are not deleted.
     */
    public int getMemberCount() {
        int count = 0;
        if (board != null && board.hasBoard()) {
            for (BoardMember member : board.getBoard().getMembersList()) {
                if (!member.getIsDeleted()) {
                    count++;
                }
            }
        }
        return count;
    }

    public boolean isMeet() {
        return board != null && board.hasBoard() && board.getBoard().getIsSessionBoard();
    }

    public boolean isMeetBoard() {
        return isMeet();
    }

    public boolean isConversation() {
        return board != null && board.hasBoard() && board.getBoard().getIsConversation();
    }

    public boolean isHidden() {
        return board != null && board.getIsHidden();
    }

    /**
     * The binder's own data has come: there is a board to show.
     */
    public boolean isReady() {
        return board != null && board.hasBoard();
    }

    /**
     * Open to the current user's changes of the binder itself (name, delete): the user owns it.
     */
    public boolean isOpen() {
        return isReady() && isCurrentUserOwner();
    }

    /**
     * The member a new todo of this binder is assigned to; see getCurrentUserMember.
     */
    public Member getSponsor() {
        return getCurrentUserMember();
    }

    /**
     * Shared with someone else: more than one member is left in the binder.
     */
    public boolean isShared() {
        return getMemberCount() > 1;
    }

    /**
     * Binders of the user's organization are listed apart; the list controller marks them.
     */
    public void setOrgBoard(boolean orgBoard) {
        this.orgBoard = orgBoard;
    }

    public boolean isOrgBoard() {
        return orgBoard;
    }

    /**
     * Sequence of the category the user put the binder in; 0 for none.
     */
    public long getCategoryId() {
        return board != null ? board.getCategory() : 0;
    }

    /**
     * The binder's place in the user's list; see getProgress.
     */
    public float getOrder() {
        return getProgress();
    }

    /**
     * Notifications of the binder are turned off.
     */
    public boolean isMuted() {
        return isCurrentUserFlagged();
    }

    /**
     * Forgets a pending refresh and the dirty mark, e.g. after a request on the binder failed.
     */
    public void resetState() {
        this.pendingRefresh = false;
        this.dirty = false;
    }

    public SessionState getSessionState() {
        return getSessionStatus();
    }

    /**
     * Key of the current session; see getCurrentSessionTitle.
     */
    public String getSessionKey() {
        return getCurrentSessionTitle();
    }

    /**
     * Topic of the current session, or null.
     */
    public String getTopic() {
        if (board != null && board.hasBoard() && isActive()) {
            return board.getBoard().getNotes(0).getSession().getTopic();
        }
        return null;
    }
}
