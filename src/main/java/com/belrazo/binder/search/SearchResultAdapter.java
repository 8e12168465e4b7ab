/*
 * Feeds a list view with search results shown as a flat list of rows with nesting. Contact and
 * binder results sit in two backing lists, and rebuild() clears the displayed rows and regenerates
 * them from those lists. In expanded mode the rows start with a contact header and a binder
 * header; in collapsed mode they start with a single binder search root. Each result goes beneath
 * the row whose position equals its sort order, and enabled binder rows get their own matches
 * inserted recursively below them. newView inflates a layout per item type and caches its widgets
 * in a ViewHolder, bindView fills them, and expand-icon clicks reach the registered listener with
 * the row's current index.
 */
package com.belrazo.binder.search;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.adapter.BaseListAdapter;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.ContactSession;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.GroupWrapper;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.ImageLoadHelper;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.binder.widget.RoundedImageView;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The displayed rows held by the base adapter are mostly derived from contacts and binders:
 * changes to those lists appear only after rebuild, updateContactSection, updateBinderSection or
 * addChildren copies them in.
 */
public class SearchResultAdapter extends BaseListAdapter<SearchItem> {
    private SearchItem contactSection;
    private SearchItem binderSection;
    private SearchItem binderSearchRoot;
    /**
     * Type code passed as the first constructor argument of the contact header; binderType plays
     * the same role for the binder header and the search root.
     */
    private final int contactType = 1;
    private final int binderType = 2;
    /**
     * Chooses the layout rebuild produces: true gives the contact and binder headers, false gives
     * only the binder search root, and createHolder also narrows row indentation when false. A
     * change takes effect at the next rebuild.
     */
    private boolean expanded = true;
    /**
     * All contact results, whether or not they are displayed; updateContactSection copies those
     * belonging to the contact section into the rows.
     */
    private ArrayList<SearchItem> contacts = new ArrayList<SearchItem>();
    /**
     * All binder results and their nested matches as one flat list, with nesting expressed by each
     * item's sort order matching its parent's position.
     */
    private ArrayList<SearchItem> binders = new ArrayList<SearchItem>();
    /**
     * Both comparators receive this adapter; sortBinders applies bindersComparator and
     * sortContacts applies contactsComparator.
     */
    private Comparator<SearchItem> bindersComparator = new BinderComparator(this);
    private Comparator<SearchItem> contactsComparator = new ContactComparator(this);

    /**
     * Receives expand-icon clicks from ItemClickListener; while null, clicks are ignored.
     */
    OnItemClickListener listener;

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public int getContactType() {
        return contactType;
    }

    public int getBinderType() {
        return binderType;
    }

    public int getItemCount() {
        // Sums both backing lists plus the three fixed section items, regardless of which of them
        // the current mode displays; e.g. 2 contacts and 5 binders give 10.
        return contacts.size() + 3 + binders.size();
    }

    /**
     * The section labels are read through the context, so initSections runs only after the base
     * constructor has stored it.
     */
    public SearchResultAdapter(Context context) {
        super(context);
        initSections();
    }

    public ArrayList<SearchItem> getBinders() {
        return binders;
    }

    public ArrayList<SearchItem> getContacts() {
        return contacts;
    }

    public SearchItem getContactSection() {
        return contactSection;
    }

    public SearchItem getBinderSection() {
        return binderSection;
    }

    public SearchItem getBinderSearchRoot() {
        return binderSearchRoot;
    }

    public void updateContactSection() {
        // The header's index is taken once; every insertion goes after it, so it does not move
        // during the loop.
        int sectionId = indexOf(this.contactSection);
        int count = this.contactSection.getChildCount() + 1;

        for (SearchItem item : contacts) {
            // Only contacts whose sort order equals the header's position belong to this section;
            // each is tagged one level deeper than the header through setChildCount.
            if (item.getSortOrder() == this.contactSection.getPosition()) {
                item.setChildCount(count);
                int position = indexOf(item);
                // Contacts already displayed keep their row and are not inserted twice, but still
                // get the new level.
                if (position == -1) {
                    // Each new contact goes directly below the header, so later contacts end above
                    // earlier ones: contacts A, B, C appear as header, C, B, A, and the binder
                    // header is pushed below all of them.
                    insertItem(sectionId + 1, item);
                }
            }
        }
        // Marks the contact header loaded once its children have been placed.
        this.contactSection.loadState = SearchItem.LoadState.ItemLoaded;
    }

    public void updateBinderSection() {
        // Picks the parent that rebuild put in the list for the current mode, so the binder tree
        // hangs below the binder header when expanded and below the search root when collapsed.
        if (isExpanded()) {
            insertChildren(indexOf(this.binderSection), binderSection.getChildCount(), binderSection.getPosition());
        } else {
            insertChildren(indexOf(this.binderSearchRoot), binderSearchRoot.getChildCount(), binderSearchRoot.getPosition());
        }
    }

    // Recursively inserts the binders under the given parent below it; returns how many were inserted.
    private int insertChildren(int parentId, int nLevel, int pos) {
        // offset counts every row this call inserts, nested ones included, so each next sibling
        // lands after the whole subtree of the one before. Trace: parent at 1 with children X
        // (enabled, one child Y) and Z: X goes to 2, the recursion inserts Y at 3 and returns 1,
        // offset becomes 2, then Z goes to 4.
        int offset = 0;
        // nLevel becomes the depth stored on each child through setChildCount.
        nLevel++;
        for (SearchItem item : binders) {
            if (item.getSortOrder() == pos) {
                item.setChildCount(nLevel);
                int sectionId = indexOf(item);
                // An item already displayed is neither reinserted nor counted, but its own index
                // serves as the parent for its children.
                if (sectionId == -1) {
                    offset++;
                    insertItem(parentId + offset, item);
                    sectionId = parentId + offset;
                }
                // Only enabled items have their matches placed under them; a disabled binder shows
                // without its subtree.
                if (item.isEnabled()) {
                    offset += insertChildren(sectionId, nLevel, item.getPosition());
                }
            }
        }
        return offset;
    }

    /**
     * Inserts the matches of a row already displayed, with the subtrees of enabled ones, one level
     * below the parent; a parent not in the list gives index -1, so rows are inserted from index
     * 0.
     */
    public void addChildren(SearchItem parent) {
        int id = indexOf(parent);
        insertChildren(id, parent.getChildCount(), parent.getPosition());
    }

    private void initSections() {

        // The three fixed items are created once per adapter and reused by every rebuild; ItemNone
        // and ItemBinderSearchRoot both get the empty row layout in newView.
        contactSection = new SearchItem(getContactType(), getContext().getString(R.string.Contacts), false, false, 0, 0, true);
        contactSection.itemType = SearchItem.ItemType.ItemNone;
        contactSection.section = SearchItem.Section.SectionContact;
        binderSection = new SearchItem(getBinderType(), getContext().getString(R.string.Binders), false, true, 0, 0, true);
        binderSection.itemType = SearchItem.ItemType.ItemNone;
        binderSection.section = SearchItem.Section.SectionBinder;
        // Has an empty label and serves as the parent of binder results in collapsed mode.
        binderSearchRoot = new SearchItem(getBinderType(), "", false, false, 0, 0, true);
        binderSearchRoot.itemType = SearchItem.ItemType.ItemBinderSearchRoot;
        binderSearchRoot.section = SearchItem.Section.SectionBinder;
    }

    /**
     * Appends items straight to the displayed rows without touching the binders list, so a later
     * rebuild drops them unless that list also holds them.
     */
    public void addBinders(List<SearchItem> binders) {
        for (SearchItem item : binders) {
            add(item);
        }
    }

    public void rebuild() {
        // Drops every displayed row but leaves the backing lists and owners intact, unlike
        // clearResults.
        clear();
        if (isExpanded()) {
            // The binder header is reset to loading on each expanded rebuild, while
            // updateContactSection marks the contact header loaded.
            binderSection.loadState = SearchItem.LoadState.ItemLoading;
            // Contact header first, binder header second: updateContactSection inserts below the
            // first, pushing the second down, and updateBinderSection then finds the second by its
            // index.
            add((Object) contactSection);
            add((Object) binderSection);

            updateContactSection();
            updateBinderSection();
        } else {
            add((Object) binderSearchRoot);
            // The root is also added to the binders list, once, in collapsed mode.
            if (!binders.contains(binderSearchRoot)) {
                binders.add(binderSearchRoot);
            }
            updateBinderSection();
        }
        // One refresh at the end covers every row added or inserted above.
        notifyDataSetChanged();
    }

    /**
     * Argument order is swapped relative to the base adapter's insert, which takes the item first.
     */
    public void insertItem(int index, SearchItem item) {
        insert(item, index);
    }

    public void clearResults() {
        // Empties the displayed rows and then both backing lists; the section items survive for
        // the next rebuild.
        super.clear();
        for (SearchItem binder : binders) {
            // Each binder's owner is released and dropped before the list is cleared, so no
            // cleared result keeps one.
            if (binder.owner != null) {
                binder.owner.release();
            }
            binder.owner = null;
        }
        binders.clear();
        contacts.clear();
    }

    public void sortContacts() {
        // Reorders only the backing list; displayed rows change at the next rebuild, where
        // updateContactSection reverses the order as it inserts.
        Collections.sort(contacts, contactsComparator);
    }

    public void sortBinders() {
        // Unlike sortContacts, this rebuilds at once, which also regenerates the contact rows from
        // the current contact order.
        Collections.sort(binders, bindersComparator);
        rebuild();
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        SearchItem item = getItem(position);
        Log.d("MXSearchResultListAdapt", "bindView position=" + position + " type=" + item.itemType);
        if (view != null) {
            // The holder was attached by newView for the same item type, since getItemViewType
            // makes the list reuse views only among rows of one type.
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // Section headers and the search root fall to default: their empty row has nothing to
            // bind.
            switch (item.itemType) {
                case ItemContact:
                    bindContactItem(item, viewHolder);
                    break;
                case ItemBinder:
                    bindBinderItem(item, viewHolder);
                    break;
                case ItemBinderFeed:
                    bindFeedItem(item, viewHolder);
                    break;
                case ItemBinderTodo:
                    bindTodoItem(item, viewHolder);
                    break;
                case ItemBinderPage:
                    bindPageItem(item, viewHolder);
                    break;
                case ItemBinderUser:
                    bindUserItem(item, viewHolder);
                    break;
                default:
                    break;
            }
        }
    }

    private void bindContactItem(SearchItem item, ViewHolder viewHolder) {
        GroupWrapper group = null;
        ContactSession contact = null;
        // Any tag that is not a ContactSession is cast to GroupWrapper, so contact rows must carry
        // one of these two types.
        if (item.tag instanceof ContactSession) {
            contact = (ContactSession) item.tag;
        } else {
            group = (GroupWrapper) item.tag;
        }
        viewHolder.displayName.setText(item.getLabel());
        if (group != null) {
            viewHolder.avatar.setAvatarPictureResource(R.drawable.default_team_avatar);
            if (group.isTeam()) {
                viewHolder.emailText.setText(R.string.Team);
            } else {
                viewHolder.emailText.setText("");
            }
            // A group of 4 reads as the Members string followed by "(4)".
            String countStr = getContext().getString(R.string.Members) + "(" + String.valueOf(group.getMemberCount()) + ")";
            viewHolder.statusText.setText(countStr);
            viewHolder.statusText.setVisibility(View.VISIBLE);
        } else {
            String path = contact.getThumbnailUri() != null ? contact.getThumbnailUri().getPath() : "";
            viewHolder.avatar.setContactAvatarPicture(path, ContactItem.getSortLetter(contact));
            viewHolder.emailText.setText(contact.getEmail());

            // Shows title and company as "(title-company)".
            viewHolder.statusText.setText("(" + contact.getMemberTitle() + "-"
                    + contact.getMemberCompany() + ")");
            // The bracketed member title and company are hidden only when both are empty.
            if (TextUtils.isEmpty(contact.getMemberTitle()) && TextUtils.isEmpty(contact.getMemberCompany())) {
                viewHolder.statusText.setVisibility(View.GONE);
            } else {
                viewHolder.statusText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void bindBinderItem(SearchItem item, ViewHolder viewHolder) {
        viewHolder.displayName.setText(item.getLabel());
        // Binder rows must carry a BoardState tag.
        BoardState board = (BoardState) item.tag;
        // Archived boards show a member avatar instead of the cover: the first member that is not
        // hidden and has an avatar, else an empty path with the owner's sort letter.
        if (board.isArchived()) {
            String avatarUri = "";
            for (Member member : board.getMembers()) {
                if (!member.isHidden() && member.getAvatarUri() != null) {

                    avatarUri = member.getAvatarUri().getPath();
                    break;
                }
            }
            viewHolder.avatar.setAvatarPicture(avatarUri, ContactItem.getSortLetter(board.getOwnerMember()));
            viewHolder.binderCover.setVisibility(View.GONE);
            viewHolder.avatar.setVisibility(View.VISIBLE);
            viewHolder.avatarFrame.setVisibility(View.VISIBLE);
        } else {
            // Other boards show the cover thumbnail, loaded with the read-only state, and hide the
            // avatar and its frame.
            String coverUri = board.getThumbnailUrl();
            ImageLoadHelper.loadHomeThumb(viewHolder.binderCover, coverUri, board.isReadOnly());
            viewHolder.binderCover.setVisibility(View.VISIBLE);
            viewHolder.avatar.setVisibility(View.GONE);
            viewHolder.avatarFrame.setVisibility(View.GONE);
        }

        if (viewHolder.loadingBar != null) {
            viewHolder.loadingBar.setVisibility(item.isLoading() ? View.VISIBLE : View.INVISIBLE);
        }
        // Ready or loaded rows show the expand icon, search_expand for enabled items and
        // search_collapse for the rest; a loaded row that is not expanded hides it again.
        if (item.isReadyToLoad() || item.isLoaded()) {
            viewHolder.expandIcon.setVisibility(View.VISIBLE);
            viewHolder.loadingBar.setVisibility(View.GONE);
            if (item.isEnabled()) {
                viewHolder.expandIcon.setImageResource(R.drawable.search_expand);
            } else {
                viewHolder.expandIcon.setImageResource(R.drawable.search_collapse);
            }
            if (item.isLoaded() && !item.isExpanded()) {
                viewHolder.expandIcon.setVisibility(View.GONE);
            }
        } else {
            // Otherwise a loading row shows only the spinner and an idle row shows neither.
            if (item.isLoading()) {
                viewHolder.expandIcon.setVisibility(View.GONE);
                viewHolder.loadingBar.setVisibility(View.VISIBLE);
            } else {
                viewHolder.expandIcon.setVisibility(View.GONE);
                viewHolder.loadingBar.setVisibility(View.GONE);
            }
        }
        if (viewHolder.expandIcon != null) {
            // Rebinding retags the icon, so after view reuse a click refers to the item now shown,
            // not the one the view was created for.
            viewHolder.expandIcon.setTag(item);
        }
    }

    private void bindFeedItem(SearchItem item, ViewHolder viewHolder) {
        FeedItem feedItem = (FeedItem) item.tag;
        if (viewHolder.displayName != null && feedItem.getContent() != null) {
            viewHolder.displayName.setText(item.getLabel());
            if (viewHolder.displayName instanceof EditText) {
                // Highlights the match in feed rows that use an editable text: label "weekly
                // notes" with title "notes" selects characters 7 to 12, and the cursor is hidden
                // so only the selection shows.
                int positionS = item.getLabel().indexOf(item.title);
                if (positionS != -1) {
                    EditText editText = (EditText) viewHolder.displayName;
                    editText.setSelection(positionS, positionS + item.title.length());
                    editText.setCursorVisible(false);
                }
            }
        }
        // Feed rows use the avatar, not the page cover, with the file path when there is one and
        // the member's sort letter otherwise.
        viewHolder.pageCover.setVisibility(View.GONE);
        viewHolder.avatar.setVisibility(View.VISIBLE);
        String path = feedItem.getFileUri() != null ? feedItem.getFileUri().getPath() : "";
        viewHolder.avatar.setAvatarPicture(path, ContactItem.getSortLetter(feedItem.getMember()));
    }
    private void bindUserItem(SearchItem item, ViewHolder viewHolder) {
        Member user = (Member) item.tag;
        viewHolder.avatar.setVisibility(View.VISIBLE);
        String path = user.getAvatarUri() != null ? user.getAvatarUri().getPath() : "";
        viewHolder.avatar.setAvatarPicture(path, ContactItem.getSortLetter(user));
        // A non-empty custom name wins as the title; the plain name is shown in the second line
        // either way.
        if (!TextUtils.isEmpty(user.getCustomName())) {
            viewHolder.displayName.setText(user.getCustomName());
        } else {
            viewHolder.displayName.setText(user.getName());
        }
        viewHolder.emailText.setText(user.getName());
    }

    private void bindPageItem(SearchItem item, ViewHolder viewHolder) {
        PageItem pageItem = (PageItem) item.tag;
        // The page thumbnail path goes to the loader with search_page as placeholder.
        String path = pageItem.loadThumbnail();
        ImageLoadHelper.loadFileWithPlaceholder(viewHolder.pageCover, path, R.drawable.search_page);
        viewHolder.pageCover.setVisibility(View.VISIBLE);
        viewHolder.displayName.setText(item.getLabel());
    }

    private void bindTodoItem(SearchItem item, ViewHolder viewHolder) {
        BoardItem boardItem = (BoardItem) item.tag;
        viewHolder.displayName.setText(boardItem.getTodoTitle());
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int type) {
        SearchItem item = getItem(position);
        View view = null;
        Log.d("MXSearchResultListAdapt", "newView position=" + position + " type=" + item.itemType);
        // Feed and page rows share one layout; their holders differ in which widgets createHolder
        // configures.
        switch (item.itemType) {
            case ItemNone:
                // Layouts are inflated without a parent, so they are not attached here; the list
                // view adds them.
                view = LayoutInflater.from(context).inflate(R.layout.layout_item_null, null);
                break;
            case ItemContact:
                view = LayoutInflater.from(context).inflate(R.layout.layout_searchresult_contact, null);
                break;
            case ItemBinder:
                view = LayoutInflater.from(context).inflate(R.layout.layout_searchresult_binder, null);
                break;
            case ItemBinderFeed:
                view = LayoutInflater.from(context).inflate(R.layout.layout_searchresult_binder_detail, null);
                break;
            case ItemBinderTodo:
                view = LayoutInflater.from(context).inflate(R.layout.layout_searchresult_binder_todo, null);
                break;
            case ItemBinderPage:
                view = LayoutInflater.from(context).inflate(R.layout.layout_searchresult_binder_detail, null);
                break;
            case ItemBinderUser:
                view = LayoutInflater.from(context).inflate(R.layout.layout_searchresult_binder_user, null);
                break;
            case ItemBinderSearchRoot:
                view = LayoutInflater.from(context).inflate(R.layout.layout_item_null, null);
                break;
            default:
                break;
        }
        if (view != null) {
            ViewHolder viewHolder = createHolder(item.itemType, view);
            view.setTag(viewHolder);
            // Only binder rows have an expand icon; its one listener is set here and reads the
            // item from the tag that bindBinderItem refreshes.
            if (viewHolder.expandIcon != null) {
                viewHolder.expandIcon.setTag(item);
                viewHolder.expandIcon.setOnClickListener(new ItemClickListener());
            }
        }

        ViewRecycler.trackView(this, view);
        return view;
    }

    private ViewHolder createHolder(SearchItem.ItemType type, View view) {
        ViewHolder viewHolder = new ViewHolder();
        // displayName is looked up for every type, so types without their own branch still get it
        // when their layout has one; fields a type does not use stay null.
        viewHolder.displayName = (TextView) view.findViewById(R.id.tv_display_name);
        switch (type) {
            case ItemContact:
                viewHolder.avatar = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
                viewHolder.displayName = (TextView) view.findViewById(R.id.tv_display_name);
                viewHolder.statusText = (TextView) view.findViewById(R.id.tv_status);
                viewHolder.emailText = (TextView) view.findViewById(R.id.tv_email);
                break;
            case ItemBinder:
                viewHolder.avatarFrame = view.findViewById(R.id.fl_avatar_frame);
                viewHolder.avatar = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
                viewHolder.binderCover = (RoundedImageView) view.findViewById(R.id.iv_binder_cover);
                viewHolder.expandIcon = (ImageView) view.findViewById(R.id.iv_expand);
                // Expand icon and spinner start hidden; bindBinderItem shows them according to the
                // load state.
                viewHolder.expandIcon.setVisibility(View.GONE);
                viewHolder.loadingBar = (ProgressBar) view.findViewById(R.id.pb_loading);
                viewHolder.loadingBar.setVisibility(View.GONE);
                break;
            case ItemBinderFeed:
                viewHolder.spaceView = view.findViewById(R.id.v_space);
                viewHolder.avatar = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
                viewHolder.pageCover = (ImageView) view.findViewById(R.id.iv_page_cover);
                viewHolder.displayName = (TextView) view.findViewById(R.id.tv_display_name);
                break;
            case ItemBinderTodo:
                viewHolder.spaceView = view.findViewById(R.id.v_space);
                viewHolder.displayName = (TextView) view.findViewById(R.id.tv_display_name);
                break;
            case ItemBinderPage:
                viewHolder.spaceView = view.findViewById(R.id.v_space);
                viewHolder.pageCover = (ImageView) view.findViewById(R.id.iv_page_cover);
                viewHolder.avatar = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
                viewHolder.displayName = (TextView) view.findViewById(R.id.tv_display_name);
                // Page rows are indented 30dp and start with avatar and cover hidden; bindPageItem
                // shows the cover.
                ViewGroup.LayoutParams spaceLP = viewHolder.spaceView.getLayoutParams();
                spaceLP.width = UiUtils.dpToPx(getContext(), 30.0F);
                viewHolder.spaceView.setLayoutParams(spaceLP);
                viewHolder.avatar.setVisibility(View.GONE);
                viewHolder.pageCover.setVisibility(View.GONE);
                break;
            case ItemBinderUser:
                viewHolder.spaceView = view.findViewById(R.id.v_space);
                viewHolder.avatar = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
                viewHolder.displayName = (TextView) view.findViewById(R.id.tv_display_name);
                viewHolder.emailText = (TextView) view.findViewById(R.id.tv_email);
                break;
            default:
                break;
        }
        // In collapsed mode every row with a spacer is narrowed to 5dp, overriding the 30dp set
        // for pages; views built before a mode change keep their old width.
        if (!isExpanded() && viewHolder.spaceView != null) {
            ViewGroup.LayoutParams spaceLP = viewHolder.spaceView.getLayoutParams();
            spaceLP.width = UiUtils.dpToPx(getContext(), 5.0F);
            viewHolder.spaceView.setLayoutParams(spaceLP);
        }
        return viewHolder;
    }

    public interface OnItemClickListener {
        /**
         * position is the row's current index in the displayed list, or -1 if the item is no
         * longer in it.
         */
        void onExpandViewClicked(View v, int position);
    }

    private class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Object tagObj = view.getTag();
            if (listener != null && tagObj != null) {
                // The index is looked up at click time, so rows inserted above since binding do
                // not make it stale.
                listener.onExpandViewClicked(view, indexOf((SearchItem) tagObj));
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        // Android needs view types from 0 to count minus 1, so ItemMaxId must stay above every
        // other ItemType value.
        return SearchItem.ItemType.ItemMaxId.getValue();
    }

    @Override
    public int getItemViewType(int position) {
        // Each item type is its own view type, which lets bindView trust the holder of a recycled
        // view.
        int value = getItem(position).itemType.getValue();
        Log.d("MXSearchResultListAdapt", "getItemViewType position=" + position + " type=" + value);
        return value;
    }

    /**
     * Widget cache stored as the view's tag; which fields are set depends on the item type, and
     * the rest stay null.
     */
    class ViewHolder {
        View spaceView;
        MXAvatarImageView avatar;
        TextView displayName;
        TextView statusText;
        TextView emailText;

        ImageView pageCover;
        RoundedImageView binderCover;
        ImageView expandIcon;
        ProgressBar loadingBar;
        View avatarFrame;
    }
}
