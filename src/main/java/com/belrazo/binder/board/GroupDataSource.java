/*
 * Abstract data source for the binder list that also serves as response callback, meet-link
 * provider and request listener. Its concrete methods only forward under other names: setListener
 * to attach, close to cleanup, getBoards to getBoardsIn, duplicateBinder to duplicateBoard,
 * removeBinder to deleteBoard and declineBoard to leaveBoard. Everything else is left abstract,
 * from board and category queries to membership, cover upload and search. Each operation returns
 * an int whose meaning the subclass defines.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.reactor.ResponseCallback;
import com.belrazo.binder.request.RequestListener;

import java.util.List;

public abstract class GroupDataSource extends UserItem implements ResponseCallback, MeetProvider, RequestListener {

    public GroupDataSource(BinderManager app) {
        super(app);
    }

    public abstract void attach(BinderCallbacks callbacks);

    /**
     * Sets the listener and loads the binder list; see attach.
     */
    public void setListener(BinderCallbacks callbacks) {
        attach(callbacks);
    }

    /**
     * Lets go of the data source when its request is done; see cleanup.
     */
    public void close() {
        cleanup();
    }

    /**
     * Returns getBoardsIn's list for the category as is; no filtering or copying happens here.
     */
    public List<BoardState> getBoards(CategoryEntry category) {
        return getBoardsIn(category);
    }

    /**
     * Forwards unchanged to duplicateBoard and returns its result.
     */
    public int duplicateBinder(BoardState board, String name) {
        return duplicateBoard(board, name);
    }

    /**
     * Deletes the binder when the user owns it, else leaves it; see deleteBoard.
     */
    public int removeBinder(BoardState board) {
        return deleteBoard(board);
    }

    /**
     * Declines the invitation to the binder by leaving it.
     */
    public int declineBoard(BoardState board) {
        return leaveBoard(board);
    }

    public abstract List<BoardState> getAllBoards();

    public abstract List<BoardState> getBoardsIn(CategoryEntry category);

    public abstract int getBoardCount(CategoryEntry category);

    public abstract List<CategoryEntry> getCategories();

    public abstract CategoryEntry getCategoryForId(long categoryId);

    public abstract CategoryEntry getCategoryOf(BoardState board);

    public abstract int createBoard(String name);

    public abstract int createBoardWithSource(String name, String source);

    public abstract int createBoardWithoutSource(String name);

    public abstract int leaveBoard(BoardState board);

    public abstract int duplicateBoard(BoardState board, String name);

    public abstract int deleteBoard(BoardState board);

    public abstract int moveBoardToCategory(BoardState board, CategoryEntry category);

    public abstract int uploadBoardCover(BoardState board, String path);

    public abstract int renameBoard(BoardState board, String name);

    public abstract int setBoardConversation(BoardState board);

    public abstract int deleteCategory(CategoryEntry category);

    public abstract int renameCategory(CategoryEntry category, String name);

    public abstract int createCategory(String name);

    public abstract int addBoardMembers(BoardState board, BinderTypes.AccessLevel accessLevel, List<String> userIds, List<String> emails, boolean notify, String message);

    /**
     * Takes the same arguments as addBoardMembers plus a list of teams.
     */
    public abstract int addBoardMembersWithTeams(BoardState board, BinderTypes.AccessLevel accessLevel, List<String> userIds, List<String> emails, List<GroupWrapper> teams, boolean notify, String message);

    public abstract int addMemberByEmail(String email);

    public abstract int removeMemberByEmail(String email);

    public abstract int searchBoards(String query, int start, int count);
}
