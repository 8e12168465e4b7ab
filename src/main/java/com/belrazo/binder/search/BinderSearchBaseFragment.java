package com.belrazo.binder.search;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.AbstractDataStore;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.ContactSession;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.GroupDataSource;
import com.belrazo.binder.board.GroupWrapper;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.board.NoOpMeetListener;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.contacts.TeamDetailsFragment;
import com.belrazo.binder.fragment.BaseDialogFragment;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.pageview.PageViewActivity;
import com.belrazo.binder.search.SearchItem.ItemType;
import com.belrazo.binder.search.SearchItem.LoadState;
import com.belrazo.binder.search.SearchItem.Section;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply doSearch(). The fragment must be created with an arguments Bundle, because
 * onCreate reads the search mode from it.
 */
public abstract class BinderSearchBaseFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener,
        SearchResultsForwarder.SearchListener, SearchResultAdapter.OnItemClickListener {
    private static Logger LOG = LoggerFactory.getLogger(BinderSearchBaseFragment.class);

    public enum SearchType {
        BINDER, ALL_BINDERS
    }

    private SearchType searchType;

    /**
     * Built in onCreate with this fragment as its listener. Both data sources and every per-board
     * task loader report to it, and it passes their answers back to the callback methods below.
     */
    private SearchResultsForwarder searchRequestHandler;
    /**
     * Taken from the session in onCreateView, which also cleans up any earlier one. It is cleaned
     * up and set to null in onDestroy.
     */
    private GroupDataSource binderListLoader;
    private AbstractDataStore contactsProvider;
    /**
     * Registered on the adapter in onViewCreated and removed in onDestroyView. It relays every
     * adapter change to onContentChanged().
     */
    private DataSetObserver adapterObserver = new SearchDataObserver(this);

    /**
     * Null until onViewCreated runs. The search, callback and click methods all use it without a
     * null check.
     */
    protected SearchResultAdapter adapter;
    protected BoardState userBoard;

    // progressbar
    protected ProgressBar progressBar;

    // 已加载的binder数量
    protected int loadedCount = 0;

    // 待过滤的字符串
    protected static String keyword = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The forwarder has to exist before onCreateView, because that method hands it to both
        // data sources as their listener.
        searchRequestHandler = new SearchResultsForwarder(this);
        initSearchType();
    }

    /**
     * Called when the adapter data changes; subclasses may react to it.
     */
    protected void onContentChanged() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleanup runs before the field is set to null, so a data source that is being dropped is
        // released first.
        if (binderListLoader != null) {
            binderListLoader.cleanup();
            binderListLoader = null;
        }
        if (contactsProvider != null) {
            contactsProvider.cleanup();
            contactsProvider = null;
        }
        // Depends on onViewCreated having built the adapter.
        adapter.clearResults();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_searchresult_list, container, false);
        // onCreateView can run again for the same fragment, for example when its view is
        // recreated. The old provider is released before it is replaced, so only the new one
        // reports to the forwarder.
        if (contactsProvider != null) {
            contactsProvider.cleanup();
        }
        contactsProvider = BinderApplicationDelegate.getSession().getFileFactory();
        contactsProvider.setListener(searchRequestHandler);
        if (binderListLoader != null) {
            binderListLoader.cleanup();
        }
        binderListLoader = BinderApplicationDelegate.getSession().getBoardFactory();
        binderListLoader.setListener(searchRequestHandler);
        progressBar = (ProgressBar) contentView.findViewById(R.id.pb_loading);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Can be null. search() checks for that only in BINDER mode.
        userBoard = MXSearchActivity.onRegisterSucceeded();
        getListView().setOnItemClickListener(this);
        adapter = new SearchResultAdapter(getActivity());
        // Registering the observer here means every notifyDataSetChanged below also calls
        // onContentChanged().
        adapter.registerDataSetObserver(adapterObserver);
        adapter.setListener(this);
        setListAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        // Unregisters the same observer instance that was registered, so later adapter changes no
        // longer reach this fragment once its view is gone.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(adapterObserver);
        }
        super.onDestroyView();
    }

    public void search(String query) {
        // The keyword is stored before the guard. Callbacks that arrive later are compared against
        // it even when this search is abandoned.
        keyword = query;
        // In BINDER mode with no board there is nothing to search, so the method logs and returns
        // without calling doSearch().
        if ((searchType == SearchType.BINDER) && (userBoard == null)) {
            LOG.error("onSearchWithKeyword(), mUserBoard is null");
            return;
        }
        // 启动搜索
        doSearch();
    }

    /**
     * subclass to differentiate search type, example: Feed search
     */
    protected abstract void doSearch();

    /**
     * search contact
     */
    protected void searchContacts(String query) {
        // Works on the adapter's own contact list: it is cleared and then refilled in place, so
        // earlier results never linger.
        ArrayList<SearchItem> contacts = adapter.getContacts();
        contacts.clear();
        SearchItem result;
        List<ContactSession> contacsSessions = contactsProvider.getAccounts();
        List<GroupWrapper> teams = contactsProvider.getGroups();
        for (ContactSession contactSession : contacsSessions) {
            boolean matchCriteria = false;
            // A contact matches when the query is a case-insensitive substring of any one of seven
            // fields. For example, "ann" matches a contact whose display name is "Joanne".
            matchCriteria = containsIgnoreCase(contactSession.getLastName(), query) || containsIgnoreCase(contactSession.getFirstName(), query)
                    || containsIgnoreCase(contactSession.getDisplayName(), query) || containsIgnoreCase(contactSession.getEmail(), query) || containsIgnoreCase(contactSession.getMemberCompany(), query)
                    || containsIgnoreCase(contactSession.getMemberTitle(), query) || containsIgnoreCase(contactSession.getTitle(), query);

            if (matchCriteria) {
                // Each match takes its position from the adapter's current item count. Its child
                // depth is the binder section's child count plus one.
                int position = adapter.getItemCount();
                int parent = adapter.getContactType();
                int child = adapter.getBinderSection().getChildCount() + 1;
                result = new SearchItem(position, contactSession.getDisplayName(), true, false, parent, child,
                        false);
                result.tag = contactSession;
                result.itemType = ItemType.ItemContact;
                result.section = Section.SectionContact;
                contacts.add(result);
                position++;

            }
        }
        for (GroupWrapper team : teams) {
            // Groups that are not teams are skipped, so only team names are compared against the
            // query.
            if (!team.isTeam()) {
                // Only teams can be searched.
                continue;
            }

            boolean matchCriteria = false;
            matchCriteria = containsIgnoreCase(team.getGroupName(), query);

            if (matchCriteria) {
                int position = adapter.getItemCount();
                int parent = adapter.getContactType();
                int child = adapter.getBinderSection().getChildCount() + 1;
                result = new SearchItem(position, team.getGroupName(), true, false, parent, child,
                        false);
                result.tag = team;
                result.itemType = ItemType.ItemContact;
                result.section = Section.SectionContact;
                contacts.add(result);
                position++;

            }
        }

        // update contacts search section
        if (adapter.getContactSection() != null) {
            final String Contacts = getString(R.string.Contacts);
            // The section header shows the number of matches. With 3 matches, the Contacts label
            // is rebuilt with a count of 3.
            adapter.getContactSection().setCount(contacts.size());
            adapter.getContactSection().labelWithCount(Contacts);
        }
        // Sorting happens after the header is updated. The count does not depend on order.
        adapter.sortContacts();
    }

    /**
     * check if two string contains another
     */
    private boolean containsIgnoreCase(String str1, String str2) {
        // A null or empty value on either side never matches, so an empty query finds nothing.
        if (TextUtils.isEmpty(str1) || TextUtils.isEmpty(str2)) {
            return false;
        }
        // Both strings are lowercased with the default locale before the substring test. For
        // example, "Board A" and "rd a" become "board a" and "rd a", and indexOf returns 3, so the
        // result is true.
        return str1.toLowerCase().indexOf(str2.toLowerCase()) != -1;
    }

    /**
     * search binder
     */
    protected void searchBinders(String key) {
        boolean matched = false;
        // Like searchContacts, it clears and refills the adapter's own binder list in place.
        ArrayList<SearchItem> binders = adapter.getBinders();
        binders.clear();
        List<BoardState> boards = binderListLoader.getAllBoards();
        // Position, parent type and child depth are computed once before the loop. Only position
        // advances, by one for each matching board.
        int position = adapter.getItemCount();
        int parent = adapter.getBinderType();
        int child = adapter.getBinderSection().getChildCount() + 1;
        for (BoardState board : boards) {
            // Boards are matched by name only, but each row is labelled with
            // BinderUtils.getBoardTitle.
            matched = containsIgnoreCase(board.getBoardName(), key);
            if (!matched) {
                continue;
            }

            SearchItem subItem = new SearchItem(position, BinderUtils.getBoardTitle(board), true, false, parent, child,
                    false);
            subItem.tag = board;
            subItem.itemType = ItemType.ItemBinder;
            subItem.section = Section.SectionBinder;
            binders.add(subItem);
            position++;
        }
        adapter.sortBinders();
        // update binders search section
        if (adapter.getBinderSection() != null) {
            final String Binders = getString(R.string.Binders);
            // The header count equals the number of boards that matched.
            adapter.getBinderSection().setCount(binders.size());
            adapter.getBinderSection().labelWithCount(Binders);
        }
    }

    /**
     * load more binders (Group Search)
     */
    protected void loadMoreBinders() {
        if (binderListLoader != null) {
            // Asks for the next 200 boards, starting at the number already received.
            // onSectionResults adds each batch's size to loadedCount. For example, after two full
            // batches the next request starts at 400.
            binderListLoader.searchBoards(keyword, loadedCount, 200);
        }
    }

    /*
     * check if is all binder search
     */
    protected boolean isAllBindersSearch() {
        return searchType == SearchType.ALL_BINDERS;
    }

    /**
     * load all the feeds/pages/todos for a binder (All Binder Search)
     */
    protected void loadItemPages(SearchItem item) {
        // Each item gets its own task loader, created once and cached in item.owner. It is bound
        // to the board in item.tag, so the tag must be a BoardState, and it reports to the
        // forwarder. Later calls reuse the cached loader.
        if (item.owner == null) {
            item.owner = BinderApplicationDelegate.getSession().getTaskFactory();
            item.owner.handleRequestForFlag(searchRequestHandler, (BoardState) item.tag, true);
        }
        // Starts the search for the current keyword. The results arrive in onAllResults, and
        // failures arrive in onSearchResult.
        item.owner.indexOfName(keyword);

        // In single-board mode the root item shows a loading state and the progress bar appears.
        // Both are reset in onAllResults or onSearchResult.
        if (!isAllBindersSearch()) {
            adapter.getBinderSearchRoot().loadState = LoadState.ItemLoading;
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * find binder from list
     */
    private SearchItem findItemInList(ArrayList<SearchItem> items, BoardState board) {
        // Only items tagged with a board are compared. The first one for which isSameBoard is true
        // is returned, or null if none matches.
        SearchItem result = null;
        for (SearchItem item : items) {
            if (!(item.tag instanceof BoardState)) {
                continue;
            }
            BoardState searchBoard = (BoardState) item.tag;
            if (!board.isSameBoard(searchBoard)) {
                continue;
            }

            result = item;
            break;
        }
        return result;
    }

    /**
     * find binder from list
     */
    private SearchItem findItem(BoardState board) {
        // Looks through the adapter's binder list and returns the first item whose tag is the same
        // board, or null. Unlike findItemInList, each tag is cast straight to BoardState.
        SearchItem result = null;
        for (SearchItem item : adapter.getBinders()) {
            BoardState searchBoard = (BoardState) item.tag;
            if (!board.isSameBoard(searchBoard)) {
                continue;
            }
            result = item;
            break;
        }
        return result;
    }

    @Override
    public void onAllResults(List<FeedItem> feeds, List<PageItem> pages, List<BoardItem> todos, BoardState board,
            String keyword) {
        // Results for a board with no matching row are dropped after this log line.
        LOG.debug("onBoardSearchRequestSuccess(), feeds=" + feeds.size() + " pages=" + pages.size() + " todos="
                + todos.size() + " keyword=" + keyword);
        SearchItem item = findItem(board);
        if (item == null) {
            return;
        }
        // The row is marked loaded before its children are built, so onExpandViewClicked no longer
        // starts a load for it.
        item.loadState = LoadState.ItemLoaded;

        // The children sit one level below their parent and record its position as their parent.
        // For example, a board row at depth 1 gets children at depth 2.
        int child = item.getChildCount() + 1;
        int parent = item.getPosition();
        ArrayList<SearchItem> items = new ArrayList<SearchItem>();

        int position = adapter.getItemCount();
        if (isAllBindersSearch()) {
            for (FeedItem feed : feeds) {
                // A feed row reads "actor: text".
                String label = BinderUtils.getActorName(feed) + ": " + feed.getContent().getText();
                SearchItem subItem = new SearchItem(position, label, true, false, parent, child,
                        false);
                subItem.tag = feed;
                subItem.section = Section.SectionBinder;
                subItem.itemType = ItemType.ItemBinderFeed;
                subItem.loadState = LoadState.ItemLoaded;
                subItem.setEnabled(true);
                subItem.title = keyword;
                subItem.parent = item;
                items.add(subItem);
                position++;
            }
            for (PageItem pageItem : pages) {
                SearchItem subItem = new SearchItem(position, pageItem.getPageLabel(), true, false, parent, child,
                        false);
                subItem.parent = item;
                subItem.tag = pageItem;
                subItem.section = Section.SectionBinder;
                subItem.itemType = ItemType.ItemBinderPage;
                subItem.loadState = LoadState.ItemLoaded;
                subItem.title = keyword;

                // label is [Page #] 例如 Page1
                String title = String.format("%1$s %2$s", getString(R.string.Page).replace(" %1$d", ""),
                        pageLabel(item, pageItem));
                if (!TextUtils.isEmpty(pageItem.getPageLabel())) {
                    // [Page #]: Page Name
                    title = String.format("%1$s: %2$s", title, pageItem.getPageLabel());
                } else if (!TextUtils.isEmpty(pageItem.getPageAnnotation())) {
                    // [Page #]: Annotation
                    title = String.format("%1$s: %2$s", title, pageItem.getPageAnnotation());
                }
                subItem.setLabel(title);
                items.add(subItem);
                position++;
            }

            for (BoardItem todo : todos) {
                SearchItem subItem = new SearchItem(position, todo.getTodoTitle(), true, false,
                        parent, child, false);
                subItem.parent = item;
                subItem.tag = todo;
                subItem.section = Section.SectionBinder;
                subItem.itemType = ItemType.ItemBinderTodo;
                subItem.loadState = LoadState.ItemLoaded;
                subItem.title = keyword;
                items.add(subItem);
                position++;
            }
        } else {
            // The branch is picked by the runtime subclass, so each single-board search fragment
            // shows only its own kind of result.
            if (this instanceof FeedSearchFragment) {
                for (FeedItem feed : feeds) {
                    String label = BinderUtils.getActorName(feed) + ": " + feed.getContent().getText();
                    SearchItem subItem = new SearchItem(position, label, true, false, parent, child,
                            false);
                    subItem.tag = feed;
                    subItem.section = Section.SectionBinder;
                    subItem.itemType = ItemType.ItemBinderFeed;
                    subItem.loadState = LoadState.ItemLoaded;
                    subItem.setEnabled(true);
                    subItem.title = keyword;
                    subItem.parent = item;
                    items.add(subItem);
                    position++;
                }
            } else if (this instanceof PageSearchFragment) {
                for (PageItem pageItem : pages) {
                    SearchItem subItem = new SearchItem(position, pageItem.getPageLabel(), true, false, parent,
                            child, false);
                    subItem.parent = item;
                    subItem.tag = pageItem;
                    subItem.section = Section.SectionBinder;
                    subItem.itemType = ItemType.ItemBinderPage;
                    subItem.loadState = LoadState.ItemLoaded;
                    subItem.title = keyword;

                    // label is [Page #] 例如 Page1
                    String title = String.format("%1$s %2$s", getString(R.string.Page).replace(" %1$d", ""),
                            pageLabel(item, pageItem));
                    if (!TextUtils.isEmpty(pageItem.getPageLabel())) {
                        // [Page #]: Page Name
                        title = String.format("%1$s: %2$s", title, pageItem.getPageLabel());
                    } else if (!TextUtils.isEmpty(pageItem.getPageAnnotation())) {
                        // [Page #]: Annotation
                        title = String.format("%1$s: %2$s", title, pageItem.getPageAnnotation());
                    }
                    subItem.setLabel(title);
                    items.add(subItem);
                    position++;
                }
            } else if (this instanceof TodoSearchFragment) {
                for (BoardItem todo : todos) {
                    SearchItem subItem = new SearchItem(position, todo.getTodoTitle(), true, false, parent, child, false);
                    subItem.parent = item;
                    subItem.tag = todo;
                    subItem.section = Section.SectionBinder;
                    subItem.itemType = ItemType.ItemBinderTodo;
                    subItem.loadState = LoadState.ItemLoaded;
                    subItem.title = keyword;
                    items.add(subItem);
                    position++;
                }
            }
        }
        // Search the users in the board member list.
        if (isAllBindersSearch()) {
            // A member matches on display name first and on email only when the name fails.
            // Because of the else, each member is added at most once.
            for (Member member : board.getMembers()) {
                if (containsIgnoreCase(member.getDisplayName(), keyword)) {
                    SearchItem subItem = new SearchItem(position, member.getDisplayName(), true, false, parent,
                            child, false);
                    subItem.parent = item;
                    subItem.tag = member;
                    subItem.section = Section.SectionBinder;
                    subItem.itemType = ItemType.ItemBinderUser;
                    subItem.loadState = LoadState.ItemLoaded;
                    items.add(subItem);
                    position++;
                } else {
                    if (!TextUtils.isEmpty(member.getEmail())) {
                        if (containsIgnoreCase(member.getEmail(), keyword)) {
                            SearchItem subItem = new SearchItem(position, member.getDisplayName(), true, false,
                                    parent, child, false);
                            subItem.parent = item;
                            subItem.tag = member;
                            subItem.section = Section.SectionBinder;
                            subItem.itemType = ItemType.ItemBinderUser;
                            subItem.loadState = LoadState.ItemLoaded;
                            items.add(subItem);
                            position++;
                        }
                    }
                }
            }
        }
        // The parent's count is the number of children just built. For example, 2 feeds, 1 page
        // and 1 matching member give a count of 4.
        item.setCount(items.size());
        adapter.getBinders().addAll(items);
        // The root leaves its loading state whichever board answered, and the binder section is
        // refreshed before the list is redrawn.
        adapter.getBinderSearchRoot().loadState = LoadState.ItemLoaded;
        adapter.updateBinderSection();

        adapter.notifyDataSetChanged();
        // The progress bar is hidden only in single-board mode, matching where loadItemPages
        // showed it.
        if (!isAllBindersSearch()) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * get page label in page view
     */
    private String pageLabel(SearchItem item, PageItem page) {
        // Numbers pages in the order of the owner's handles, starting at 1. A page inside a group
        // is numbered "group-subpage". For example, if the third handle is a group and its second
        // page matches, the result is "3-2". A plain page at index 4 gives "5". If nothing
        // matches, the result is "". item.owner must already be set, which loadItemPages does.
        List<PageItem> files = item.owner.getHandles();
        for (int i = 0; i < files.size(); i++) {
            PageItem pageItem = files.get(i);
            if (pageItem instanceof PageGroupItem) {
                List<PageItem> subPages = item.owner.listHandlesFor(pageItem);
                for (int j = 0; j < subPages.size(); j++) {
                    if (subPages.get(j).isSamePage(page)) {
                        return String.format("%1$d-%2$d", i + 1, j + 1);
                    }
                }
            } else {
                if (pageItem.isSamePage(page)) {
                    return String.format("%1$d", i + 1);
                }
            }
        }

        return "";
    }

    @Override
    public void onSearchResult(int errorCode, String errorMsg, BoardState board, String keyword) {
        LOG.warn("onBoardSearchRequestFailed(), code=" + errorCode + " message=" + errorMsg + " keyword=" + keyword);
        // The item leaves the loading state even on failure, so a click is no longer ignored by
        // onExpandViewClicked.
        SearchItem item = findItem(board);
        // If no row matches the board, nothing changes apart from the progress bar below.
        if (item != null) {
            item.loadState = LoadState.ItemLoaded;
            adapter.notifyDataSetChanged();
        }
        // As in onAllResults, the progress bar is hidden only in single-board mode.
        if (!isAllBindersSearch()) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSectionResults(List<BoardState> boards, String keyword) {
        LOG.debug("onBoardListSearchRequestSuccess(), boards=" + boards.size() + " keyword=" + keyword);
        // this.keyword is the static field. A batch for an earlier query is ignored, so late
        // answers cannot mix into the current results.
        if (!keyword.equals(this.keyword)) {
            LOG.warn("onBoardListSearchRequestSuccess(), skip it, don't match current filter string="
                    + this.keyword);
            return;
        }
        if (boards.size() >= 200) {
            // 有更多的binder等待加载
        }

        // loadedCount grows even for boards already listed, which keeps the offset that
        // loadMoreBinders passes in step with what the server has sent.
        loadedCount += boards.size();
        SearchItem item = null;
        ArrayList<SearchItem> items = adapter.getBinders();
        int position = adapter.getItemCount();
        int parent = adapter.getBinderType();
        int child = adapter.getBinderSection().getChildCount() + 1;
        for (BoardState board : boards) {
            // A board that is already listed is not added again. Its row is reset to
            // ready-to-load, so the next expand searches inside it once more.
            item = findItemInList(items, board);
            if (item != null) {
                item.loadState = LoadState.ItemReadyToLoad;
                continue;
            }

            item = new SearchItem(position, BinderUtils.getBoardTitle(board), true, false, parent, child,
                    false);
            item.tag = board;
            item.itemType = ItemType.ItemBinder;
            item.section = Section.SectionBinder;
            // New rows start ready-to-load. Their contents are fetched only when the user expands
            // them, through onExpandViewClicked and loadItemPages.
            item.loadState = LoadState.ItemReadyToLoad;
            items.add(item);
            position++;

        }
        adapter.sortBinders();
        adapter.getBinderSection().loadState = LoadState.ItemLoaded;
        // The header counts every row in the binder list, both the ones that were already there
        // and the ones added from this batch.
        adapter.getBinderSection().setCount(items.size());
        adapter.getBinderSection().labelWithCount(getString(R.string.Binders));
        adapter.updateBinderSection();

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSearchError(int errorCode, String errorMsg, String keyword) {
        LOG.warn("onBoardListSearchRequestFailed(), errorCode=" + errorCode + " message=" + errorMsg + " keyword="
                + keyword);
        // The section's loading state is cleared when the failed request matches the current
        // keyword or when there is no current keyword. Failures for any other query are only
        // logged.
        if (keyword.equals(this.keyword) || TextUtils.isEmpty(BinderSearchBaseFragment.keyword)) {
            adapter.getBinderSection().loadState = LoadState.ItemLoaded;
            adapter.notifyDataSetChanged();
        }
    }

    private void initSearchType() {
        Bundle args = getArguments();
        // Compares against the enum ordinal. A missing key makes getInt return 0, which is
        // BINDER's ordinal, so BINDER is the default. Only the value 1 selects ALL_BINDERS.
        int type = args.getInt("global_search_from");
        if (type == SearchType.ALL_BINDERS.ordinal()) {
            searchType = SearchType.ALL_BINDERS;
        } else {
            searchType = SearchType.BINDER;
        }
    }

    @Override
    public void onExpandViewClicked(View view, int position) {
        LOG.debug("onExpandViewClicked(), position=" + position);
        // 根据List View中item的位置获取对应的Search Item view
        SearchItem item = adapter.getItem(position);
        boolean expand = false;
        // For a row that is not expanded, ready-to-load starts its search and marks it loading. A
        // row that is still loading ignores the click, so one board never runs two searches at
        // once.
        if (!item.isExpanded()) {
            if (item.isReadyToLoad()) {
                item.loadState = LoadState.ItemLoading;
                loadItemPages(item);
            } else if (item.isLoading()) {
                return;
            }
        }
        // The enabled flag records the row's open or closed state and decides which branch runs
        // below.
        if (adapter.getItem(position).isEnabled()) {
            expand = true;
        }

        if (expand) {
            // The row is disabled. Then the rows right after it that are deeper than it are
            // collected, up to the first row at the same or a shallower depth. For example, with a
            // row at depth 1 at position 2, rows 3 and 4 at depth 2 and row 5 at depth 1, rows 3
            // and 4 are collected and passed to addBinders.
            adapter.getItem(position).setEnabled(false);
            item = adapter.getItem(position);
            ArrayList<SearchItem> items = new ArrayList<SearchItem>();
            for (int i = position + 1; i < adapter.getCount(); i++) {
                if (item.getChildCount() >= adapter.getItem(i).getChildCount()) {
                    break;
                }
                items.add(adapter.getItem(i));
            }
            adapter.addBinders(items);
            adapter.notifyDataSetChanged();
        } else {
            item = adapter.getItem(position);
            // The row is re-enabled. The contacts section is rebuilt as a whole, while any other
            // row has its own children handed to addChildren.
            item.setEnabled(true);
            if (item.section == Section.SectionContact) {
                adapter.updateContactSection();
            } else {
                adapter.addChildren(item);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Also calls the list-click handler from the superclass, before the row's type is handled
        // here.
        super.onListItemClick(getListView(), view, position, id);
        // 根据List View中item的位置获取对应的Search Item view
        SearchItem item = adapter.getItem(position);

        switch (item.itemType) {
        // 搜索的section
        case ItemNone:
            // Section headers have no target, so a click on one works like the expand toggle.
            onExpandViewClicked(view, position);
            break;
        // 选择联系人进入对话页面
        case ItemContact:
            if (item.tag instanceof ContactSession) {
                ContactSession contactSession = (ContactSession) item.tag;
                openPrivateChat(contactSession.getEmail(), contactSession.getUserId());
            } else {
                // Any contact tag that is not a ContactSession is treated as a GroupWrapper. Only
                // teams open a details screen, and other groups do nothing.
                final GroupWrapper team = (GroupWrapper) item.tag;
                if (team.isTeam()) {
                    openContactDetail(team);
                }
            }

            break;
        // 选择binder进入binder
        case ItemBinder:
            openBinder((BoardState) item.tag);
            break;
        // 选择Feed进入
        case ItemBinderFeed:
            openFeed((FeedItem) item.tag);
            break;
        // 选择page进入
        case ItemBinderPage:
            openBinderToPage((BoardState) item.parent.tag, (PageItem) item.tag);
            break;
        // 选择todo进入
        case ItemBinderTodo:
            openBinderTodo((BoardState) item.parent.tag, (BoardItem) item.tag);
            break;
        case ItemBinderUser:
            Member member = (Member) item.tag;
            openPrivateChat(member.getEmail(), member.getUserId());
            break;
        }
    }

    private void openPrivateChat(String email, String userId) {
        // CLEAR_TOP brings an existing MainActivity to the front instead of stacking a new one.
        // The action and peer extras tell it which chat to create.
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.setAction("com.belrazo.action.CREATE_PRIVATE_CHAT");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("peer_email", email);
        intent.putExtra("peer_user_id", userId);
        super.startActivity(intent);
    }

    private void openContactDetail(GroupWrapper team) {
        // The team is handed over through the static NoOpMeetListener.currentItem before the stack
        // activity starts, and the details screen opens read-only.
        NoOpMeetListener.currentItem = team;
        final Bundle args = new Bundle();
        args.putBoolean("read_only", true);
        UiUtils.startStackActivity(getActivity(), MXStackActivity.class, TeamDetailsFragment.class.getName(), args,
                true);
    }

    /**
     * Open a board after search for it. It starts the MainActivity with an action.
     */
    private void openBinder(BoardState searchedBoard) {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.setAction("com.belrazo.action.OPEN_SEARCHED_BINDER");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tab 0 is requested, and the board is identified by its uid.
        intent.putExtra("searched_binder_id", searchedBoard.getBoardUid());
        intent.putExtra("searched_binder_tab", 0);
        super.startActivity(intent);
    }

    private void openFeed(FeedItem feed) {
        // In all-binders mode the feed's board is opened in MainActivity on tab 0, with the feed's
        // sequence. In single-board mode the search screen closes and a token carrying the
        // sequence and page group is posted on the bus.
        if (isAllBindersSearch()) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setAction("com.belrazo.action.OPEN_SEARCHED_BINDER");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("searched_binder_id", feed.getBoardName());
            intent.putExtra("searched_binder_tab", 0);
            intent.putExtra("searched_feed_sequence", feed.getTotalSize());
            super.startActivity(intent);
        } else {
            finishSearchActivity();
            final Token token = new Token(228);
            token.tag = feed.getTotalSize();
            token.extra = feed.getPageGroup();
            BusHolder.getInstance().post(token);
        }
    }

    /**
     * open binder and goto page
     */
    private void openBinderToPage(BoardState binder, PageItem pageItem) {
        // Without a board nothing is opened. In single-board mode the search screen closes after
        // the page view starts.
        if (binder == null) {
            LOG.warn("openBinderToPage(), binder is null");
            return;
        }
        PageViewActivity.openPageView(getActivity(), binder, pageItem);
        if (!isAllBindersSearch()) {
            finishSearchActivity();
        }
    }

    private void openBinderTodo(BoardState binder, BoardItem todo) {
        if (isAllBindersSearch()) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setAction("com.belrazo.action.OPEN_SEARCHED_BINDER");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("searched_binder_id", binder.getBoardUid());
            intent.putExtra("searched_binder_tab", 1);
            intent.putExtra("searched_todo_sequence", todo.getSequence());
            super.startActivity(intent);
        } else {
            finishSearchActivity();
            final Token token = new Token(229);
            token.tag = todo.getSequence();
            BusHolder.getInstance().post(token);
        }
    }

    private void finishSearchActivity() {
        FragmentActivity activity = getActivity();
        // The soft keyboard is hidden before the activity finishes.
        UiUtils.hideSoftKeyboard(activity);
        activity.finish();
    }
}
