package com.belrazo.binder.offline;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.RequestType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The session's cache manager takes a board request the way the feed manager hands it over (the
 * board named by the id its screens set) into the queue of that board.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectCacheManagerTest {

    @Test
    public void aBoardRequestJoinsTheQueueOfTheBoardItNames() {
        ObjectCacheManager manager = BinderApplicationDelegate.getSession().getWebsocketManager();
        manager.fullUpdate("B7", CachedObject.newBuilder().setBoard(BoardInfo.newBuilder().setId("B7")
                .setName("Plans").setRevision(3)).build());

        BoardInfo rename = BoardInfo.newBuilder().setId("B7").setName("Plans 2026").build();
        assertEquals(10000, manager.sendRequest(RequestType.BOARD_REQUEST_UPDATE_BOARD,
                CachedObject.newBuilder().setBoard(rename).build(), null));
        assertEquals("Plans 2026", manager.getEntry("B7").getBoard().getName());
    }
}
