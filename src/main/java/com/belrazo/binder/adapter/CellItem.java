package com.belrazo.binder.adapter;

/**
 * One row of a RowAdapter: a label, an optional detail text shown at the row's end, a subtitle,
 * an icon (resource or URI), and the row's view type (0 top, 1 bottom, 2 middle/menu, 3 header,
 * 4 single row; see RowAdapter). A tag carries what a click on the row stands for.
 */
public class CellItem {

    public CharSequence headerTitle;
    public CharSequence labelText;
    public CharSequence detailText;
    public CharSequence subtitle;
    public CharSequence iconUri;
    public CharSequence searchKey;
    public boolean framed;

    private int viewType;
    private int iconRes;
    private int defaultIconRes;
    private int iconBackgroundRes;
    private int providedIconRes;
    private int paddingRes;
    private int labelColor;
    private boolean iconVisible = true;
    private boolean autoSizeIcon;
    private boolean menuRow;
    private boolean clickable = true;
    private Object tag;

    public CellItem() {
    }

    /**
     * @param iconUri  the icon's URI, or null
     * @param subtitle the text under the label, or null
     * @param label    the row's label
     * @param detail   the text at the row's end, or null
     * @param viewType 0 top, 1 bottom, 2 middle, 3 header, 4 single row
     */
    public CellItem(CharSequence iconUri, CharSequence subtitle, CharSequence label, CharSequence detail,
                    int viewType) {
        this.iconUri = iconUri;
        this.subtitle = subtitle;
        this.labelText = label;
        this.detailText = detail;
        this.viewType = viewType;
        if (viewType == 3) {
            this.headerTitle = label;
        }
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public CharSequence getLabel() {
        return labelText;
    }

    public void setLabel(CharSequence label) {
        this.labelText = label;
    }

    /** The text at the row's end. */
    public CharSequence getProvidedValue() {
        return detailText;
    }

    public void setDetail(CharSequence detail) {
        this.detailText = detail;
    }

    public CharSequence getSubtitle() {
        return subtitle;
    }

    public CharSequence getIconUri() {
        return iconUri;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public int getDefaultIconRes() {
        return defaultIconRes;
    }

    public void setDefaultIconRes(int defaultIconRes) {
        this.defaultIconRes = defaultIconRes;
    }

    public int getIconBackgroundRes() {
        return iconBackgroundRes;
    }

    public int getProvidedIconRes() {
        return providedIconRes;
    }

    /** Whether the disclosure indicator shows. */
    public boolean isIconVisible() {
        return iconVisible;
    }

    public void setIconVisible(boolean iconVisible) {
        this.iconVisible = iconVisible;
    }

    public boolean isAutoSizeIcon() {
        return autoSizeIcon;
    }

    public boolean isMenuRow() {
        return menuRow;
    }

    public void setMenuRow(boolean menuRow) {
        this.menuRow = menuRow;
    }

    /** The dimension resource of the row's left and right padding; 0 for the default. */
    public int getPaddingRes() {
        return paddingRes;
    }

    public void setPaddingResId(int paddingRes) {
        this.paddingRes = paddingRes;
    }

    /** The label's color; 0 for black. */
    public int getLabelColor() {
        return labelColor;
    }

    public void setTextColor(int color) {
        this.labelColor = color;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        return labelText == null ? "" : labelText.toString();
    }
}
