package com.belrazo.binder.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.BoardPageElement;
import com.belrazo.proto.BelrazoMessages.BoardTodo;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.Comment;
import com.belrazo.proto.BelrazoMessages.FileInfo;
import com.belrazo.proto.BelrazoMessages.ObjectFeed;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.TodoAttachment;
import com.belrazo.proto.BelrazoMessages.TodoReminder;
import com.belrazo.proto.BelrazoMessages.UserBoard;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The offline rules the board and user jobs rest on: a queued request shows in the entry's
 * snapshot at once, a delete drops the queued create it cancels, a server update is merged under
 * the pending local changes, and lookups find records by sequence or client uuid.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineRequestQueueTest {

    private static Comment comment(long seq, String uuid, String text) {
        return Comment.newBuilder().setSequence(seq).setClientUuid(uuid).setText(text).setRevision(1).build();
    }

    private static BoardPage page(long seq, String uuid, String name) {
        return BoardPage.newBuilder().setSequence(seq).setClientUuid(uuid).setName(name).setRevision(1).build();
    }

    private static BoardTodo todo(long seq, String uuid, String name) {
        return BoardTodo.newBuilder().setSequence(seq).setClientUuid(uuid).setName(name).setRevision(1).build();
    }

    /** A synced board: one page with one comment, one to-do, one file. */
    private static BoardInfo board() {
        return BoardInfo.newBuilder().setId("B1").setKey("B1").setName("Plans").setRevision(5).setUpdatedTime(100)
                .addPages(page(1, "p1", "Cover").toBuilder().addComments(comment(11, "c1", "hi")))
                .addTodos(todo(2, "t1", "Buy paper"))
                .addFiles(FileInfo.newBuilder().setSequence(3).setClientUuid("f1").setName("a.pdf").setRevision(1))
                .build();
    }

    private static OfflineRequestQueue queueOf(CachedObject state) {
        OfflineRequestQueue q = new OfflineRequestQueue();
        q.setKey("B1");
        q.resetState(state);
        return q;
    }

    private static OfflineRequest request(RequestType type, BoardInfo.Builder b) {
        return OfflineRequest.newBuilder().setType(type).setRequestId(UUID.randomUUID().toString())
                .setObject(CachedObject.newBuilder().setBoard(b.setId("B1").setKey("B1"))).build();
    }

    private static OfflineRequest request(RequestType type, UserInfo.Builder u) {
        return OfflineRequest.newBuilder().setType(type).setRequestId(UUID.randomUUID().toString())
                .setObject(CachedObject.newBuilder().setUser(u.setId("U1").setKey("U1"))).build();
    }

    private static boolean enqueue(OfflineRequestQueue q, OfflineRequest r) {
        return q.enqueueRequest(r, CachedObject.newBuilder());
    }

    private static BoardPage pageOf(BoardInfo b, String uuid) {
        return OfflineMerger.findByClientUuid(b.getPagesList(), uuid);
    }

    private static BoardTodo todoOf(BoardInfo b, String uuid) {
        return OfflineMerger.findByClientUuid(b.getTodosList(), uuid);
    }

    @Test
    public void pagesQueuedOfflineShowAtOnceAndADeleteDropsTheQueuedUpload() {
        OfflineRequestQueue q = queueOf(CachedObject.newBuilder().setBoard(board()).build());

        assertTrue(enqueue(q, request(RequestType.BOARD_REQUEST_UPLOAD_PAGE,
                BoardInfo.newBuilder().addPages(BoardPage.newBuilder().setClientUuid("p2").setName("Scan")))));
        assertTrue(enqueue(q, request(RequestType.BOARD_REQUEST_UPDATE_PAGE,
                BoardInfo.newBuilder().addPages(BoardPage.newBuilder().setClientUuid("p1").setName("Front")))));
        assertEquals("Scan", pageOf(q.getBoard(), "p2").getName());
        assertEquals("Front", pageOf(q.getBoard(), "p1").getName());
        assertEquals("the page keeps its comment", "hi", pageOf(q.getBoard(), "p1").getComments(0).getText());

        assertTrue(enqueue(q, request(RequestType.BOARD_REQUEST_DELETE_PAGE,
                BoardInfo.newBuilder().addPages(BoardPage.newBuilder().setClientUuid("p2")))));
        assertNull(pageOf(q.getBoard(), "p2"));
        assertEquals("the upload is dropped, the rename and the delete stay", 2, q.queueSize());
        assertEquals(RequestType.BOARD_REQUEST_UPDATE_PAGE, q.getQueuedRequests().get(0).getType());

        assertTrue(enqueue(q, request(RequestType.BOARD_REQUEST_DELETE_PAGE,
                BoardInfo.newBuilder().addPages(BoardPage.newBuilder().setClientUuid("p1")))));
        assertTrue(pageOf(q.getBoard(), "p1").getIsDeleted());
    }

    @Test
    public void todosQueuedOfflineAreCreatedCompletedDatedAndDeleted() {
        OfflineRequestQueue q = queueOf(CachedObject.newBuilder().setBoard(board()).build());

        enqueue(q, request(RequestType.BOARD_REQUEST_CREATE_TODO,
                BoardInfo.newBuilder().addTodos(BoardTodo.newBuilder().setClientUuid("t2").setName("Call Ann"))));
        enqueue(q, request(RequestType.BOARD_REQUEST_SET_TODO_COMPLETED,
                BoardInfo.newBuilder().addTodos(BoardTodo.newBuilder().setClientUuid("t2").setIsCompleted(true))));
        enqueue(q, request(RequestType.BOARD_REQUEST_SET_TODO_DUE_DATE,
                BoardInfo.newBuilder().addTodos(BoardTodo.newBuilder().setClientUuid("t1").setDueDate(1700000000000L))));
        enqueue(q, request(RequestType.BOARD_REQUEST_CREATE_TODO_COMMENT,
                BoardInfo.newBuilder().addTodos(BoardTodo.newBuilder().setClientUuid("t1")
                        .addComments(Comment.newBuilder().setClientUuid("tc1").setText("which kind?")))));

        BoardInfo b = q.getBoard();
        assertEquals("Call Ann", todoOf(b, "t2").getName());
        assertTrue(todoOf(b, "t2").getIsCompleted());
        assertEquals("Buy paper", todoOf(b, "t1").getName());
        assertEquals(1700000000000L, todoOf(b, "t1").getDueDate());
        assertEquals(1, todoOf(b, "t1").getCommentsCount());
        assertEquals("which kind?", todoOf(b, "t1").getComments(0).getText());

        assertTrue(enqueue(q, request(RequestType.BOARD_REQUEST_DELETE_TODO,
                BoardInfo.newBuilder().addTodos(BoardTodo.newBuilder().setClientUuid("t1")))));
        assertTrue(todoOf(q.getBoard(), "t1").getIsDeleted());
        assertEquals(5, q.queueSize());
        enqueue(q, request(RequestType.BOARD_REQUEST_DELETE_TODO,
                BoardInfo.newBuilder().addTodos(BoardTodo.newBuilder().setClientUuid("t2"))));
        assertEquals("the queued create of t2 is dropped", RequestType.BOARD_REQUEST_SET_TODO_COMPLETED,
                q.getQueuedRequests().get(0).getType());
        assertNull(todoOf(q.getBoard(), "t2"));
    }

    @Test
    public void toDoDetailsFeedPinsAndTheBinderNameQueuedOffline() {
        OfflineRequestQueue q = queueOf(CachedObject.newBuilder().setBoard(board().toBuilder()
                .addFeeds(ObjectFeed.newBuilder().setSequence(30).setRevision(1))).build());
        enqueue(q, request(RequestType.BOARD_REQUEST_UPDATE_TODO, BoardInfo.newBuilder()
                .addTodos(BoardTodo.newBuilder().setClientUuid("t1").setName("Buy A4 paper").setNote("80 g"))));
        enqueue(q, request(RequestType.BOARD_REQUEST_SET_TODO_ASSIGNEE, BoardInfo.newBuilder()
                .addTodos(BoardTodo.newBuilder().setClientUuid("t1").setAssigneeId(42))));
        enqueue(q, request(RequestType.BOARD_REQUEST_UPDATE_TODO_REMINDER, BoardInfo.newBuilder()
                .addTodos(BoardTodo.newBuilder().setClientUuid("t1").addReminders(TodoReminder.newBuilder().setClientUuid("r1").setRemindTime(900)))));
        enqueue(q, request(RequestType.BOARD_REQUEST_UPDATE_TODO_REMINDER, BoardInfo.newBuilder()
                .addTodos(BoardTodo.newBuilder().setClientUuid("t1").addReminders(TodoReminder.newBuilder().setClientUuid("r1").setRemindTime(950)))));
        enqueue(q, request(RequestType.BOARD_REQUEST_UPDATE_TODO_ATTACHMENT, BoardInfo.newBuilder()
                .addTodos(BoardTodo.newBuilder().setClientUuid("t1").addAttachments(TodoAttachment.newBuilder().setClientUuid("a1")))));
        enqueue(q, request(RequestType.BOARD_REQUEST_PIN, BoardInfo.newBuilder()
                .addFeeds(ObjectFeed.newBuilder().setSequence(30).setPinned(true))));
        enqueue(q, request(RequestType.BOARD_REQUEST_UPDATE_BOARD, BoardInfo.newBuilder().setName("Plans 2026")));

        BoardInfo b = q.getBoard();
        BoardTodo t1 = todoOf(b, "t1");
        assertEquals("Buy A4 paper", t1.getName());
        assertEquals("80 g", t1.getNote());
        assertEquals(42, t1.getAssigneeId());
        assertEquals(1, t1.getRemindersCount());
        assertEquals(950, t1.getReminders(0).getRemindTime());
        assertEquals("a1", t1.getAttachments(0).getClientUuid());
        assertTrue(b.getFeeds(0).getPinned());
        assertEquals("Plans 2026", b.getName());
    }

    @Test
    public void filesAndCommentsQueuedOffline() {
        OfflineRequestQueue q = queueOf(CachedObject.newBuilder().setBoard(board()).build());

        enqueue(q, request(RequestType.BOARD_REQUEST_UPLOAD_RESOURCE,
                BoardInfo.newBuilder().addFiles(FileInfo.newBuilder().setClientUuid("f2").setName("b.png"))));
        enqueue(q, request(RequestType.BOARD_REQUEST_DELETE_RESOURCE,
                BoardInfo.newBuilder().addFiles(FileInfo.newBuilder().setClientUuid("f1"))));
        enqueue(q, request(RequestType.BOARD_REQUEST_CREATE_COMMENT,
                BoardInfo.newBuilder().addComments(Comment.newBuilder().setClientUuid("bc1").setText("done"))));
        BoardInfo b = q.getBoard();
        assertEquals("b.png", OfflineMerger.findByClientUuid(b.getFilesList(), "f2").getName());
        assertTrue(OfflineMerger.findByClientUuid(b.getFilesList(), "f1").getIsDeleted());
        assertEquals("done", OfflineMerger.findByClientUuid(b.getCommentsList(), "bc1").getText());

        enqueue(q, request(RequestType.BOARD_REQUEST_DELETE_COMMENT,
                BoardInfo.newBuilder().addComments(Comment.newBuilder().setClientUuid("bc1"))));
        assertNull(OfflineMerger.findByClientUuid(q.getBoard().getCommentsList(), "bc1"));
        assertEquals("the queued comment is dropped", 3, q.queueSize());
    }

    @Test
    public void pageElementsAndPageCommentsQueuedOffline() {
        OfflineRequestQueue q = queueOf(CachedObject.newBuilder().setBoard(board()).build());
        enqueue(q, request(RequestType.BOARD_REQUEST_CREATE_PAGE_ELEMENT, BoardInfo.newBuilder().addPages(BoardPage
                .newBuilder().setClientUuid("p1").addElements(BoardPageElement.newBuilder().setClientUuid("e1").setElementText("<path/>")))));
        enqueue(q, request(RequestType.BOARD_REQUEST_UPDATE_PAGE_ELEMENT, BoardInfo.newBuilder().addPages(BoardPage
                .newBuilder().setClientUuid("p1").addElements(BoardPageElement.newBuilder().setClientUuid("e1").setElementText("<rect/>")))));
        enqueue(q, request(RequestType.BOARD_REQUEST_CREATE_PAGE_COMMENT, BoardInfo.newBuilder().addPages(BoardPage
                .newBuilder().setClientUuid("p1").addComments(Comment.newBuilder().setClientUuid("c2").setText("nice")))));
        enqueue(q, request(RequestType.BOARD_REQUEST_UPDATE_PAGE_COMMENT, BoardInfo.newBuilder().addPages(BoardPage
                .newBuilder().setClientUuid("p1").addComments(Comment.newBuilder().setClientUuid("c1").setText("hello")))));

        BoardPage p1 = pageOf(q.getBoard(), "p1");
        assertEquals("each list once, not doubled by a replay", 1, p1.getElementsCount());
        assertEquals(2, p1.getCommentsCount());
        assertEquals("<rect/>", p1.getElements(0).getElementText());
        assertEquals("hello", OfflineMerger.findByClientUuid(p1.getCommentsList(), "c1").getText());
        assertEquals("nice", OfflineMerger.findByClientUuid(p1.getCommentsList(), "c2").getText());

        assertTrue(enqueue(q, request(RequestType.BOARD_REQUEST_DELETE_PAGE_ELEMENT, BoardInfo.newBuilder().addPages(BoardPage
                .newBuilder().setClientUuid("p1").addElements(BoardPageElement.newBuilder().setClientUuid("e1"))))));
        assertTrue(pageOf(q.getBoard(), "p1").getElements(0).getIsDeleted());
    }

    @Test
    public void deletingASyncedPageCommentSendsItsSequenceAndLeavesTheQueueOnceConfirmed() {
        OfflineRequestQueue q = queueOf(CachedObject.newBuilder().setBoard(board()).build());
        enqueue(q, request(RequestType.BOARD_REQUEST_DELETE_PAGE_COMMENT, BoardInfo.newBuilder()
                .addPages(BoardPage.newBuilder().setClientUuid("p1").addComments(Comment.newBuilder().setClientUuid("c1")))));
        assertTrue(pageOf(q.getBoard(), "p1").getComments(0).getDeleted());

        OfflineRequest sent = q.dequeueNext();
        assertEquals(11, sent.getObject().getBoard().getPages(0).getComments(0).getSequence());
        assertNull("one request in flight at a time", q.dequeueNext());
        assertTrue("a request the connection lost goes back", q.rollbackRequest(sent));
        sent = q.dequeueNext();
        assertNotNull(sent);

        CachedObject.Builder result = CachedObject.newBuilder();
        q.removeHead(sent, result);
        assertEquals(0, q.queueSize());
        assertFalse(q.hasPending());
    }

    @Test
    public void userChangesQueuedOffline() {
        UserInfo user = UserInfo.newBuilder().setId("U1").setKey("U1").setName("Ann Lee").setFirstName("Ann")
                .setLastName("Lee").setRevision(3)
                .addBoards(UserBoard.newBuilder().setSequence(1).setRevision(1).setBoard(board()))
                .addBoards(UserBoard.newBuilder().setSequence(2).setRevision(1)).build();
        OfflineRequestQueue q = queueOf(CachedObject.newBuilder().setUser(user).build());

        enqueue(q, request(RequestType.USER_REQUEST_UPDATE_NAME,
                UserInfo.newBuilder().setFirstName("Anna").setLastName("Lee").setName("Anna Lee")));
        enqueue(q, request(RequestType.USER_REQUEST_UPDATE_PHONE, UserInfo.newBuilder().setPhoneNumber("555-0100")));
        assertTrue(enqueue(q, request(RequestType.USER_REQUEST_UPDATE_USER_BOARD, UserInfo.newBuilder()
                .addBoards(UserBoard.newBuilder().setSequence(2).setIsFavorite(true).setAccessedTime(700)))));

        UserInfo u = q.getUser();
        assertEquals("Anna Lee", u.getName());
        assertEquals("Anna", u.getFirstName());
        assertEquals("555-0100", u.getPhoneNumber());
        UserBoard ub = OfflineMerger.findBySequence(u.getBoardsList(), 2);
        assertTrue(ub.getIsFavorite());
        assertEquals(700, ub.getAccessedTime());
        assertFalse(OfflineMerger.findBySequence(u.getBoardsList(), 1).getIsFavorite());
    }

    @Test
    public void aServerUpdateIsMergedUnderThePendingLocalChanges() {
        OfflineRequestQueue q = queueOf(CachedObject.newBuilder().setBoard(board()).build());
        enqueue(q, request(RequestType.BOARD_REQUEST_UPDATE_PAGE,
                BoardInfo.newBuilder().addPages(BoardPage.newBuilder().setClientUuid("p1").setName("Front"))));

        BoardInfo server = BoardInfo.newBuilder().setId("B1").setRevision(6).setPrevRevision(5).setUpdatedTime(200)
                .setName("Plans 2026")
                .addPages(page(1, "p1", "Cover").toBuilder().setRevision(2).addComments(comment(12, "c3", "seen")))
                .addPages(page(4, "p4", "Minutes"))
                .addTodos(todo(2, "t1", "Buy paper").toBuilder().setRevision(2).setUpdatedTime(50).setIsCompleted(true))
                .build();
        CachedObject.Builder result = CachedObject.newBuilder();
        assertTrue(q.applyBoardChange(CachedObject.newBuilder().setBoard(server).build(), result));
        BoardInfo b = q.getBoard();
        assertEquals("Plans 2026", b.getName());
        assertEquals(6, b.getRevision());
        assertEquals("Minutes", pageOf(b, "p4").getName());
        assertTrue(todoOf(b, "t1").getIsCompleted());
        assertEquals("the pending rename is replayed over the update", "Front", pageOf(b, "p1").getName());
        assertEquals(Arrays.asList("hi", "seen"), Arrays.asList(pageOf(b, "p1").getComments(0).getText(),
                pageOf(b, "p1").getComments(1).getText()));
        assertEquals(1, q.queueSize());

        BoardInfo stale = BoardInfo.newBuilder().setId("B1").setRevision(6).setUpdatedTime(300).setName("Old")
                .addPages(page(5, "p5", "Stale")).build();
        assertFalse(q.applyBoardChange(CachedObject.newBuilder().setBoard(stale).build(), CachedObject.newBuilder()));
        assertEquals("Plans 2026", q.getBoard().getName());
        assertNull(pageOf(q.getBoard(), "p5"));
    }

    @Test
    public void recordsTheServerDeletesAreDeletedLocally() {
        OfflineRequestQueue q = queueOf(CachedObject.newBuilder().setBoard(board()).build());
        BoardInfo server = BoardInfo.newBuilder().setId("B1").setRevision(6).setPrevRevision(5)
                .addPages(BoardPage.newBuilder().setSequence(1).setClientUuid("p1").setRevision(2).setIsDeleted(true))
                .addTodos(BoardTodo.newBuilder().setSequence(2).setClientUuid("t1").setRevision(2).setIsDeleted(true))
                .build();
        CachedObject.Builder result = CachedObject.newBuilder();
        assertTrue(q.applyBoardChange(CachedObject.newBuilder().setBoard(server).build(), result));
        assertTrue(pageOf(q.getBoard(), "p1").getIsDeleted());
        assertTrue(todoOf(q.getBoard(), "t1").getIsDeleted());
        assertTrue(pageOf(result.getBoard(), "p1").getIsDeleted());

        q.applyBoardChange(CachedObject.newBuilder().setBoard(BoardInfo.newBuilder().setId("B1").setRevision(7)
                .setIsDeleted(true)).build(), CachedObject.newBuilder());
        assertTrue(q.getBoard().getIsDeleted());
        assertEquals(0, q.getBoard().getPagesCount());
    }

    @Test
    public void aFullUserUpdateMarksMissingBoardsDeletedAndAPartialOneDoesNot() {
        UserInfo user = UserInfo.newBuilder().setId("U1").setKey("U1").setRevision(3)
                .addBoards(UserBoard.newBuilder().setSequence(1).setRevision(2).setIsFavorite(true))
                .addBoards(UserBoard.newBuilder().setSequence(2).setRevision(1)).build();
        OfflineRequestQueue q = queueOf(CachedObject.newBuilder().setUser(user).build());

        UserInfo partial = UserInfo.newBuilder().setId("U1").setRevision(4).setPrevRevision(3)
                .addBoards(UserBoard.newBuilder().setSequence(1).setRevision(1))
                .addBoards(UserBoard.newBuilder().setSequence(3).setRevision(1)).build();
        q.applyBoardChange(CachedObject.newBuilder().setUser(partial).build(), CachedObject.newBuilder());
        List<UserBoard> boards = q.getUser().getBoardsList();
        assertEquals(3, boards.size());
        assertTrue("an older revision does not downgrade", OfflineMerger.findBySequence(boards, 1).getIsFavorite());
        assertFalse(OfflineMerger.findBySequence(boards, 2).getIsDeleted());

        UserInfo full = UserInfo.newBuilder().setId("U1").setRevision(9).setPrevRevision(0)
                .addBoards(UserBoard.newBuilder().setSequence(1).setRevision(2))
                .addBoards(UserBoard.newBuilder().setSequence(3).setRevision(1)).build();
        CachedObject.Builder result = CachedObject.newBuilder();
        assertTrue(q.applyBoardChange(CachedObject.newBuilder().setUser(full).build(), result));
        boards = q.getUser().getBoardsList();
        assertTrue(OfflineMerger.findBySequence(boards, 2).getIsDeleted());
        assertFalse(OfflineMerger.findBySequence(boards, 3).getIsDeleted());
        assertEquals(9, q.getUser().getRevision());
        assertTrue(OfflineMerger.findBySequence(result.getUser().getBoardsList(), 2).getIsDeleted());
    }

    @Test
    public void theBoardListsFindABindersUserBoardByTheNumberKeptForItsId() {
        UserInfo user = UserInfo.newBuilder().setId("U1").setKey("U1").setRevision(1)
                .addBoards(UserBoard.newBuilder().setSequence(4).setRevision(1).setUpdatedTime(1000)
                        .setBoard(BoardInfo.newBuilder().setId("B4"))).build();
        OfflineRequestQueue q = queueOf(CachedObject.newBuilder().setUser(user).build());
        UserInfo added = UserInfo.newBuilder().setId("U1").setRevision(2).setPrevRevision(1)
                .addBoards(UserBoard.newBuilder().setSequence(8).setRevision(1).setUpdatedTime(2000)
                        .setBoard(BoardInfo.newBuilder().setId("B8"))).build();
        q.applyBoardChange(CachedObject.newBuilder().setUser(added).build(), CachedObject.newBuilder());

        for (String boardId : new String[] {"B4", "B8"}) {
            UserBoard found = OfflineMerger.findBySequence(q.getUser().getBoardsList(),
                    OfflineRequestQueue.getPageTimestamp(boardId));
            assertNotNull(boardId, found);
            assertEquals(boardId, found.getBoard().getId());
        }
    }

    @Test
    public void lookupsBySequenceAndClientUuid() {
        BoardPage a = page(2, "a", "A"), b = page(5, "b", "B"), c = page(9, "c", "C");
        List<BoardPage> sorted = Arrays.asList(a, b, c);
        assertSame(b, OfflineMerger.findBySequence(sorted, 5));
        assertSame(c, OfflineMerger.findBySequence(sorted, 9));
        assertNull(OfflineMerger.findBySequence(sorted, 6));

        List<BoardPage> unsorted = Arrays.asList(c, a, b);
        assertSame(c, OfflineMerger.findBySequenceOrScan(unsorted, 9));
        assertSame(a, OfflineMerger.findBySequenceOrScan(unsorted, 2));
        assertNull(OfflineMerger.findBySequenceOrScan(unsorted, 7));

        assertSame(b, OfflineMerger.findByClientUuid(unsorted, "b"));
        assertNull(OfflineMerger.findByClientUuid(unsorted, "z"));
        assertNull(OfflineMerger.findByClientUuid(unsorted, null));
    }
}
