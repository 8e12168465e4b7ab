package com.belrazo.binder.board;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BinderManager;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.StartMessage;
import com.belrazo.binder.reactor.ResponseCallback;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton over the binder list data source of the session: the binders, their categories and
 * the selected category. Observers registered with register() are told each category picked with
 * selectCategory(), the category being the notification's argument.
 */
public class ActionDispatcher extends Observable implements ResponseCallback {
    private static final Logger LOG = LoggerFactory.getLogger(ActionDispatcher.class);

    private static volatile ActionDispatcher instance;

    private BinderManager session;
    private GroupDataSource dataSource;
    private CategoryEntry selectedCategory;
    private boolean initialized;

    private ActionDispatcher() {
    }

    public static ActionDispatcher getInstance() {
        if (instance == null) {
            synchronized (ActionDispatcher.class) {
                if (instance == null) {
                    instance = new ActionDispatcher();
                }
            }
        }
        return instance;
    }

    public static void register(Observer observer) {
        getInstance().addObserver(observer);
    }

    public static void unregister(Observer observer) {
        getInstance().deleteObserver(observer);
    }

    /**
     * Builds the data source from the current session and loads it. Calling it again only logs
     * until cleanup() clears the flag.
     */
    public void initialize() {
        if (initialized) {
            LOG.info("initialize(), already been initialized");
            return;
        }
        LOG.info("initialize()");
        initialized = true;
        session = BinderApplicationDelegate.getSession();
        if (session != null) {
            dataSource = session.getBoardFactory();
            dataSource.attach(new NoOpBinderListener() {
                // the create results reach the screens as StartMessage 17 (made) and 18 (failed),
                // tagged with the source the create request was sent with
                @Override
                public void onBoardCreatedWithSource(BoardState board, String source) {
                    StartMessage msg = new StartMessage(17);
                    msg.setData(board);
                    msg.setDetail(source);
                    BusHolder.getInstance().post(msg);
                }

                @Override
                public void onCreateBoardWithSourceFailed(int code, String message, String source) {
                    StartMessage msg = new StartMessage(18);
                    msg.setCode(code);
                    msg.setText(message);
                    msg.setDetail(source);
                    BusHolder.getInstance().post(msg);
                }

                // a changed binder (moved to another category, say) reaches the shelf's pages as
                // StartMessage 5, one that goes (deleted, left, declined) as 6
                @Override
                public void onBoardChanged(BoardState board) {
                    StartMessage msg = new StartMessage(5);
                    msg.setData(board);
                    BusHolder.getInstance().post(msg);
                }

                @Override
                public void onBoardDeleted(BoardState board) {
                    StartMessage msg = new StartMessage(6);
                    msg.setData(board);
                    BusHolder.getInstance().post(msg);
                }

                // a renamed category reaches the screens as StartMessage 12, a deleted one as 13
                @Override
                public void onCategoryUpdated(CategoryEntry category) {
                    StartMessage msg = new StartMessage(12);
                    msg.setData(category);
                    BusHolder.getInstance().post(msg);
                }

                @Override
                public void onCategoryDeleted(CategoryEntry category) {
                    StartMessage msg = new StartMessage(13);
                    msg.setData(category);
                    BusHolder.getInstance().post(msg);
                }
            });
        }
    }

    public void cleanup() {
        LOG.info("cleanup()");
        if (dataSource != null) {
            dataSource.cleanup();
            dataSource = null;
        }
        session = null;
        selectedCategory = null;
        initialized = false;
    }

    /**
     * Null before initialize() or after cleanup().
     */
    public GroupDataSource getDataSource() {
        return dataSource;
    }

    public List<CategoryEntry> getCategories() {
        return dataSource != null ? dataSource.getCategories() : new ArrayList<CategoryEntry>();
    }

    /**
     * The categories a binder list can be filtered by.
     */
    public List<CategoryEntry> getFilters() {
        return getCategories();
    }

    public CategoryEntry getCategory(long categoryId) {
        return dataSource != null ? dataSource.getCategoryForId(categoryId) : null;
    }

    /**
     * The category whose pager key is key: the sort key of an expanded entry, the count as text of
     * any other (see BinderCategoryAdapter). Null when no category has that key.
     */
    public CategoryEntry getCategory(String key) {
        if (key == null) {
            return null;
        }
        for (CategoryEntry category : getCategories()) {
            String categoryKey = category.isExpanded() ? category.getSortKey()
                    : String.valueOf(category.getCount());
            if (key.equals(categoryKey)) {
                return category;
            }
        }
        return null;
    }

    /**
     * The category of binders that were put in none (id 0).
     */
    public CategoryEntry getDefaultBinderInfo() {
        return getCategory(0);
    }

    /**
     * The category the binder is in, or null.
     */
    public CategoryEntry findBinderInfo(BoardState binder) {
        return dataSource != null && binder != null ? dataSource.getCategoryOf(binder) : null;
    }

    /**
     * A binder whose category is none or one since deleted is in the default category.
     */
    public boolean isBoardInCategory(BoardState binder, CategoryEntry category) {
        CategoryEntry in = findBinderInfo(binder);
        return category != null && category == (in != null ? in : getDefaultBinderInfo());
    }

    public CategoryEntry getSelectedCategory() {
        return selectedCategory;
    }

    public void setSelectedCategory(CategoryEntry category) {
        selectedCategory = category;
    }

    /**
     * Records the pick and tells the observers.
     */
    public void selectCategory(CategoryEntry category) {
        selectedCategory = category;
        setChanged();
        notifyObservers(category);
    }

    public ActionDispatcher getCounter() {
        return this;
    }

    /**
     * Number of binders in the category.
     */
    public int getCount(CategoryEntry category) {
        return dataSource != null && category != null ? dataSource.getBoardCount(category) : 0;
    }

    public int rename(long categoryId, String name) {
        CategoryEntry category = getCategory(categoryId);
        return dataSource != null && category != null ? dataSource.renameCategory(category, name) : 400;
    }

    public int deleteCategory(CategoryEntry category) {
        if (category == selectedCategory) {
            selectedCategory = null;
        }
        return dataSource != null && category != null ? dataSource.deleteCategory(category) : 400;
    }

    /**
     * The binder whose uid is boardUid, or null.
     */
    public BoardState findBoard(String boardUid) {
        if (dataSource == null || StringUtils.isEmpty(boardUid)) {
            return null;
        }
        List<BoardState> boards = dataSource.getAllBoards();
        if (boards != null) {
            for (BoardState board : boards) {
                if (board != null && boardUid.equals(board.getBoardUid())) {
                    return board;
                }
            }
        }
        return null;
    }

    /**
     * Invites the names and emails to the binder as editors, with a notification.
     */
    public int addMembers(BoardState binder, List<String> names, List<String> emails) {
        if (dataSource == null || binder == null) {
            return 400;
        }
        return dataSource.addBoardMembers(binder, BinderTypes.AccessLevel.BOARD_READ_WRITE, names, emails, true, null);
    }

    /**
     * Leaves (removes from the list) the binder of a meet.
     */
    public int removeItem(BoardState binder) {
        return dataSource != null && binder != null ? dataSource.leaveBoard(binder) : 400;
    }

    /**
     * Accepts the invitation to the binder boardUid by joining it.
     */
    public int accept(String boardUid) {
        if (session == null || StringUtils.isEmpty(boardUid)) {
            return 400;
        }
        BoardInfo.Builder board = BoardInfo.newBuilder();
        board.setId(boardUid);
        boolean silentOff = session.getHeartbeatManager().isFlagged(boardUid);
        return session.getFeedManager().joinBoard(board.build(), this, "JOINBOARD", silentOff);
    }

    /**
     * Declines the invitation to the binder boardUid by leaving it.
     */
    public int decline(String boardUid) {
        BoardState binder = findBoard(boardUid);
        return dataSource != null && binder != null ? dataSource.leaveBoard(binder) : 400;
    }

    @Override
    public void onResponse(Response response, OfflineRequest request, Object userData) {
        if (response != null && response.getCode() != null) {
            LOG.info(userData + " response code=" + response.getCode());
        }
    }
}
