/*
 * Settings table behind BinderSettingsFragment, extending BinderInfoTable. The constructor puts a
 * notification switch row at the top of categoryRows, then buildSections appends one more section
 * whose rows depend on the type and on the controller's state. Row type numbers drive both
 * bindCell's per-row styling and the fragment's click dispatch. The switch's checked state lives
 * in notificationCell: addCategoryRow reads it, and setNotificationsOn or a checkbox change writes
 * it.
 */
package com.belrazo.binder.member;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import com.belrazo.binder.board.BoardController;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.category.BinderInfoTable;
import com.belrazo.binder.util.ImageLoadHelper;
import com.belrazo.binder.widget.uitableview.model.AccessoryType;
import com.belrazo.binder.widget.uitableview.model.IndexPath;
import com.belrazo.binder.widget.uitableview.model.HeaderInfo;
import com.belrazo.binder.widget.uitableview.model.TableItem;
import com.belrazo.binder.widget.uitableview.view.TableCellView;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;

public class MemberSettingsTable extends BinderInfoTable implements CompoundButton.OnCheckedChangeListener {

    /**
     * Type-4 switch row created in the constructor; its checked flag is the notification setting
     * that the fragment reads and writes.
     */
    private TableItem notificationCell;

    private TableItem accessCell;

    /**
     * Assigned only when buildSections runs with type 2, so for other types it stays null and
     * setEditable skips it.
     */
    private TableItem duplicateCell;

    /**
     * Editable rows are enabled and get a disclosure arrow; non-editable rows are disabled and get
     * none. Null cells are skipped.
     */
    @Override
    public void setEditable(boolean editable) {
        if (accessCell != null) {
            accessCell.setEnabled(editable);
            accessCell.setAccessory(editable ? AccessoryType.DISCLOSURE : AccessoryType.NONE);
        }
        if (duplicateCell != null) {
            duplicateCell.setEnabled(editable);
            duplicateCell.setAccessory(editable ? AccessoryType.DISCLOSURE : AccessoryType.NONE);
        }
    }

    /**
     * The notification row is inserted at index 0 of categoryRows before buildSections appends its
     * section, so the switch comes first in its section and the new section follows it. If the
     * base class left categoryRows null, a new list is created and added to sections here, ahead
     * of the buildSections section.
     */
    public MemberSettingsTable(BoardController controller, int type) {
        super(controller, type);

        notificationCell = new TableItem();
        notificationCell.setAccessory(AccessoryType.NONE);
        notificationCell.setTitleResId(R.string.Notifications);
        // 4: notification switch cell
        notificationCell.setType(4);

        if (categoryRows == null) {
            categoryRows = new ArrayList<TableItem>();
            sections.add(categoryRows);
        }

        categoryRows.add(0, notificationCell);

        if (controller != null && controller.isBinderOpen()) {
        }
        buildSections(controller, type);
    }

    /**
     * Appends one more section after the existing ones. A null controller adds nothing. Type 2
     * yields cover (type 2), description (type 12), share (type 6) and duplicate (type 7) rows plus
     * an optional delete or leave row (type 8). Any other type yields a single delete or leave row
     * (type 9).
     */
    private void buildSections(BoardController controller, int type) {
        if (controller != null) {
            List<TableItem> items = new ArrayList<TableItem>();

            if (type == 2) {

                binderItem = new TableItem();
                binderItem.setTitleResId(R.string.Choose_Cover);
                binderItem.setType(2);
                binderItem.setAccessory(AccessoryType.DISCLOSURE);
                items.add(binderItem);

                TableItem descriptionCell = new TableItem();
                descriptionCell.setTitleResId(R.string.Add_description);
                descriptionCell.setType(12);
                descriptionCell.setAccessory(AccessoryType.DISCLOSURE);
                items.add(descriptionCell);

                TableItem shareCell = new TableItem();
                shareCell.setTitleResId(R.string.Share);
                shareCell.setType(6);
                shareCell.setAccessory(AccessoryType.DISCLOSURE);
                items.add(shareCell);

                duplicateCell = new TableItem();
                duplicateCell.setTitleResId(R.string.duplicate_binder);
                duplicateCell.setType(7);
                // The duplicate row's enabled state and arrow follow controller.canWrite at build
                // time; setEditable can change both later.
                duplicateCell.setEnabled(controller.canWrite());
                duplicateCell.setAccessory(controller.canWrite() ? AccessoryType.DISCLOSURE
                        : AccessoryType.NONE);
                items.add(duplicateCell);

                // Delete and leave share type 8, so the fragment's single handler and bindCell's
                // red title apply to both. An open binder gets the delete row. Otherwise leave is
                // offered only when the owner is known and is not a team, so a team-owned binder
                // that is not open gets no type-8 row.
                TableItem cell = new TableItem();
                if (controller.isBinderOpen()) {
                    cell.setTitleResId(R.string.delete_binder);
                    cell.setType(8);
                    items.add(cell);
                } else {
                    boolean canLeave = controller.getOwner() != null && //
                            !controller.getOwner().isTeam();
                    if (canLeave) {
                        cell.setTitleResId(R.string.Leave);
                        cell.setType(8);
                        items.add(cell);
                    }
                }
            } else {
                TableItem cell = new TableItem();
                if (controller.isBinderOpen()) {
                    cell.setTitleResId(R.string.delete_binder);
                } else {
                    cell.setTitleResId(R.string.Leave);
                }
                cell.setType(9);
                items.add(cell);
            }

            sections.add(items);
        }
    }

    /**
     * Every section gets an empty HeaderInfo.
     */
    @Override
    public HeaderInfo createHeaderView(Context context, IndexPath type) {
        return new HeaderInfo();
    }

    /**
     * Lets the base class bind first, then copies the item's enabled flag to the view and adds
     * per-type extras: the cover thumbnail for type 2, the checkbox wiring for types 4 and 10, and
     * a red title for type 8.
     */
    @Override
    public TableCellView bindCell(Context context, IndexPath type, TableItem cell, TableCellView view) {
        TableCellView cellView = super.bindCell(context, type, cell, view);
        cellView.setEnabled(cell.isEnabled());

        switch (super.getItemType(type)) {
            case 2:
                // The thumbnail is redrawn only when the item reports a change. A BoardState value
                // whose isReadOnly is true counts as archived and selects the archived style for
                // both a loaded image and the fallback drawable; any other value counts as not
                // archived. Without an image URL the fallback drawable is used.
                if (cell.hasChanged()) {
                    boolean isArchived = false;
                    Object value = cell.getValue();
                    if (value instanceof BoardState) {
                        isArchived = ((BoardState) value).isReadOnly();
                    }
                    if (!TextUtils.isEmpty(cell.getImageUrl())) {
                        cellView.getRightImageView().setVisibility(View.VISIBLE);
                        ImageLoadHelper.loadHomeThumb(cellView.getRightImageView(),
                                cell.getImageUrl(), isArchived);
                    } else {
                        cellView.setRightImage(isArchived ? R.drawable.home_team_thumb_image
                                : R.drawable.home_default_thumb_image);
                    }
                }
                break;
            case 4:
                // The IndexPath is stored as the checkbox tag so onCheckedChanged can find which
                // row fired.
                cellView.getCheckBox().setTag(type);
                cellView.getCheckBox().setOnCheckedChangeListener(this);
                cellView.setChecked(cell.isChecked());
                break;
            case 8:
                cellView.getTitleView().setTextColor(Color.RED);
                break;
            case 10:
                cellView.getCheckBox().setTag(type);
                cellView.getCheckBox().setOnCheckedChangeListener(this);
                cellView.setChecked(cell.isChecked());
                break;
            default:
                break;
        }
        return cellView;
    }

    /**
     * Returns the notification switch state, or false when the cell is missing; the fragment
     * treats true as notifications on and writes the inverse as the read-only flag.
     */
    public boolean addCategoryRow() {
        return notificationCell != null ? notificationCell.isChecked() : false;
    }

    public void setNotificationsOn(boolean onOrOff) {
        if (notificationCell != null) {
            notificationCell.setChecked(onOrOff);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is set in bindCell; a checkbox tagged with anything other than a IndexPath fails
        // this cast.
        IndexPath type = (IndexPath) buttonView.getTag();
        // Only the type-4 row updates notificationCell; type-10 checkboxes also reach this
        // listener but change nothing here.
        if (getItemType(type) == 4) {
            setNotificationsOn(isChecked);
        }

    }
}
