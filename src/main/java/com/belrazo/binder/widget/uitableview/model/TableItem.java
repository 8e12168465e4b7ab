package com.belrazo.binder.widget.uitableview.model;

import com.belrazo.binder.board.BoardState;

/**
 * The data of one table row: its type (which the table's owner defines), title (text or string
 * resource), subtitles, images, accessory, enabled and checked state, and a value. The item
 * remembers whether it changed since it was last shown (hasChanged), so a row's view need only
 * be filled in again when it did.
 */
public class TableItem {

    private int type;
    private String title;
    private int titleResId;
    private String subtitle;
    private String subtitle2;
    private int image;
    private String imageUrl;
    private AccessoryType accessory = AccessoryType.NONE;
    private boolean enabled = true;
    private boolean checked;
    private Object value;
    private String extra;
    private boolean changed = true;

    private void changed() {
        changed = true;
    }

    /** Whether the item changed since its row's view was last filled in. */
    public boolean hasChanged() {
        return changed;
    }

    /** Marks the item changed, so its row's view is filled in again. */
    public void setChanged() {
        changed = true;
    }

    /** Marks the item as shown as it is. */
    public void clearChanged() {
        changed = false;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
        changed();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        changed();
    }

    public int getTitleResId() {
        return titleResId;
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
        changed();
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        changed();
    }

    public String getSubtitle2() {
        return subtitle2;
    }

    public void setSubtitle2(String subtitle2) {
        this.subtitle2 = subtitle2;
        changed();
    }

    /** The drawable resource shown at the row's start; 0 for none. */
    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
        changed();
    }

    /** The image shown at the row's end, by URL; null for none. */
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        changed();
    }

    public AccessoryType getAccessory() {
        return accessory;
    }

    public void setAccessory(AccessoryType accessory) {
        this.accessory = accessory != null ? accessory : AccessoryType.NONE;
        changed();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        changed();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        changed();
    }

    /** What the row stands for (a binder, say). */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
        changed();
    }

    /** The binder the row stands for: its value. */
    public void setBinder(BoardState binder) {
        setValue(binder);
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
        changed();
    }
}
