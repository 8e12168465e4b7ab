/*
 * Builds the rows of a binder info table once, during construction, and serves them to the table
 * view by section and row. The constructor fills section 0 and, in mode 2, appends the category
 * section. No shown method changes the section layout after that; later calls only change the
 * subtitles of stored items. getItemType and getItemAt map an IndexPath to a stored TableItem, and
 * bindCell draws that item into a new or recycled TableCellView, attaching teamNameWatcher to the
 * name row's editable text. getTeamName, setTeamName and setCategoryName read and write the
 * subtitles that bindCell shows on its next pass.
 */
package com.belrazo.binder.category;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.FeatureToggles;
import com.belrazo.binder.board.BoardController;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.util.ImageLoadHelper;
import com.belrazo.binder.widget.uitableview.adapter.TableViewAdapter;
import com.belrazo.binder.widget.uitableview.model.AccessoryType;
import com.belrazo.binder.widget.uitableview.model.HeaderInfo;
import com.belrazo.binder.widget.uitableview.model.IndexPath;
import com.belrazo.binder.widget.uitableview.model.TableItem;
import com.belrazo.binder.widget.uitableview.view.TableCellView;
import com.belrazo.binder.widget.uitableview.view.TableHeaderView;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for binder info. Section 0 holds the basic rows: the name row in modes 1 and 2, and the
 * email row when the feature toggle is on. A category section follows only in mode 2.
 */
public class BinderInfoTable extends TableViewAdapter<TableCellView> {
    /**
     * Set at construction. Modes 1 and 2 add the name row, mode 2 alone adds the category section,
     * and any other value leaves at most the email row.
     */
    private int mode;
    /**
     * One list per table section, in display order. Index 0 always holds basicRows, so the table
     * has at least one section even when basicRows is empty.
     */
    protected List<List<TableItem>> sections = new ArrayList<List<TableItem>>();

    protected List<TableItem> basicRows;
    protected List<TableItem> categoryRows;


    /**
     * Stays null unless the name row was built, which is why getTeamName and setTeamName test it
     * first.
     */
    protected TableItem teamNameItem;
    private TableItem emailItem;
    private TableItem categoryItem;
    protected TableItem binderItem;
    /**
     * One watcher is shared by every cell that shows the name row. bindCell removes it before
     * adding it, so a cell that is bound again still holds it only once.
     */
    private final TeamNameWatcher teamNameWatcher = new TeamNameWatcher(this);


    public BinderInfoTable(BoardController boardController, int mode) {
        this.mode = mode;
        // buildRows must run before addCategoryRow so the basic section lands at index 0 and the
        // category section at index 1. Example: mode 2, binder open and email toggle on gives
        // sections [[name, email], [category]].
        buildRows(boardController);
        addCategoryRow();
    }

    public void setEditable(boolean editable) {
    }

    private void buildRows(BoardController boardController) {

        basicRows = new ArrayList<TableItem>();
        addNameRow(boardController);

        if (FeatureToggles.getInstance().isBinderEmailAddressEnabled()) {
            emailItem = new TableItem();
            emailItem.setType(11);
            emailItem.setTitleResId(R.string.Binder_Email_Address);
            basicRows.add(emailItem);
        }
        sections.add(basicRows);
    }

    protected void addNameRow(BoardController boardController) {

        // With no controller or a closed binder there is no name row, so teamNameItem stays null
        // and getTeamName returns an empty string.
        if (boardController == null || !boardController.isBinderOpen()) {
            return;
        }
        switch (mode) {
            case 1:
            case 2: {
                teamNameItem = new TableItem();
                teamNameItem.setType(1);
                teamNameItem.setAccessory(AccessoryType.NONE);
                // A read-only binder titles the row with the Team_Name string; any other binder
                // uses the Topic string.
                boolean isTeam = boardController.getBinder().isReadOnly();
                teamNameItem.setTitle(BinderApplicationDelegate.getString(isTeam ? R.string.Team_Name : R.string.Topic));
                basicRows.add(teamNameItem);
                break;
            }
            default:
                break;
        }
    }

    private void addCategoryRow() {
        // The category section exists only in mode 2
        if (mode != 2) {
            return;
        }
        categoryRows = new ArrayList<TableItem>();
        categoryItem = new TableItem();
        categoryItem.setType(3);
        categoryItem.setTitleResId(R.string.Category);
        categoryRows.add(categoryItem);
        sections.add(categoryRows);

    }


    public String getTeamName() {
        // Returns an empty string rather than null when no name row exists.
        return teamNameItem != null ? teamNameItem.getSubtitle() : "";
    }

    public void setTeamName(String name) {
        if (teamNameItem != null) {
            teamNameItem.setSubtitle(name);
        }
    }

    @Override
    public int getItemType(IndexPath path) {
        // Returns -1 for a null path, a header path or an empty section; otherwise it returns the
        // row's type (1 name, 3 category, 11 email). Section and row must be in range, or
        // ArrayList.get throws IndexOutOfBoundsException.
        int itemType = -1;
        if (path == null || path.isHeader()) {
            return itemType;
        }
        int section = path.getSection();
        int row = path.getRow();
        List<TableItem> itemList = sections.get(section);
        if (itemList != null && !itemList.isEmpty()) {
            itemType = itemList.get(row).getType();
        }

        return itemType;
    }

    private TableItem findItem(IndexPath path) {
        // Same lookup as getItemType, but it returns the item itself, or null wherever getItemType
        // returns -1.
        TableItem itemByPath = null;
        if (path == null || path.isHeader()) {
            return itemByPath;
        }
        int section = path.getSection();
        int row = path.getRow();
        List<TableItem> itemList = sections.get(section);
        if (itemList != null && !itemList.isEmpty()) {
            itemByPath = itemList.get(row);
        }

        return itemByPath;
    }

    @Override
    public int getSectionCount() {
        // Example: any mode but 2 gives one section; mode 2 gives two.
        return sections.size();
    }

    @Override
    public int getRowCount(int section) {
        List<TableItem> rows = sections.get(section);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public HeaderInfo createHeaderView(Context context, IndexPath path) {
        HeaderInfo headerInfo = new HeaderInfo();
        if (path.getSection() == 0) {
        }
        return headerInfo;
    }

    @Override
    public TableItem getItemAt(Context context, IndexPath path) {
        return findItem(path);
    }

    @Override
    public TableHeaderView bindHeader(Context context, IndexPath indexPath,
                        HeaderInfo header, TableHeaderView headerView) {
        if (headerView == null) {
            headerView = new TableHeaderView(context, indexPath);
        }
        headerView.setTitle(header.getTitle());
        return headerView;
    }

    @Override
    public TableCellView bindCell(Context context, IndexPath path,
                          TableItem item, TableCellView cellView) {
        // The type comes from the stored row at path, not from item, so the switch below assumes
        // item is that same row.
        int type = getItemType(path);
        if (cellView == null) {
            cellView = new TableCellView(context, path);
        }
        int titleResId = item.getTitleResId(); // Title resource id
        // Title, second subtitle and right image are rewritten only when the item reports a
        // change; otherwise these cell fields keep whatever they already hold.
        if (item.hasChanged()) {
            // A non-zero resource id takes priority over the plain title. The name row sets only a
            // plain title, while the email and category rows set only a resource id.
            if (titleResId != 0) {
                cellView.setTitle(titleResId);
            } else {
                cellView.setTitle(item.getTitle());
            }
            cellView.setSubtitle2(item.getSubtitle2());
            // An empty or null image URL clears the right image with resource 0. Otherwise the
            // view is made visible before the thumbnail load fills it.
            if (TextUtils.isEmpty(item.getImageUrl())) {
                cellView.setRightImage(0);
            } else {
                cellView.getRightImageView().setVisibility(View.VISIBLE);
                ImageLoadHelper.loadHomeThumb(
                        cellView.getRightImageView(),
                        item.getImageUrl(), false);
            }
        }
        switch (type) {
            case 1: {
                // The name shows as editable text, and its edits are watched.
                cellView.setEditableSubtitle(item.getSubtitle());
                // Removing first stops the watcher from being attached twice when the same cell is
                // bound again, which would make it run twice per edit.
                cellView.getEditableSubtitleView().removeTextChangedListener(teamNameWatcher);
                cellView.getEditableSubtitleView().addTextChangedListener(teamNameWatcher);
                break;
            }
            case 3: {
                // categoryItem is the only row of type 3, so this is the bound item's own
                // subtitle, as written by setCategoryName.
                cellView.setSubtitle(categoryItem.getSubtitle());
                break;
            }
            default:
                // A recycled cell that showed the name's editable text shows the row's plain
                // subtitle again, so a touch on this row is the row's, not the name's.
                if (cellView.getEditableSubtitleView().getVisibility() == View.VISIBLE) {
                    cellView.setSubtitle(item.getSubtitle());
                }
                break;
        }
        // The accessory is applied on every bind, unlike the fields guarded by hasChanged.
        cellView.setAccessory(item.getAccessory());
        return cellView;
    }

    public void setCategoryName(String categoryName) {
        // Ignored unless mode 2 created categoryItem; the new text appears at the next bindCell.
        if (categoryItem != null) {
            categoryItem.setSubtitle(categoryName);
        }
    }

    public void setBinderInfo(BoardState binder, String extraEmail) {
        if (binderItem != null) {
            binderItem.setBinder(binder);
            binderItem.setExtra(extraEmail);
        }
    }
}
