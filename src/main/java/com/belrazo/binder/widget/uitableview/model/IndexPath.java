package com.belrazo.binder.widget.uitableview.model;

/**
 * Where a row stands in a table: its section and row, how many sections and rows there are
 * around it (so a cell can draw itself as the first, last or only row), and an index the owner
 * may use to tell rows apart. A row of -1 stands for the section's header.
 */
public class IndexPath {

    public static final int HEADER_ROW = -1;
    /** Flag: leave some space under the row. */
    public static final int FLAG_BOTTOM_SPACING = 1;

    private final int flags;
    private final int section;
    private final int row;
    private final int sectionCount;
    private final int rowCount;
    private final int index;

    /**
     * @param flags        FLAG_BOTTOM_SPACING or 0
     * @param section      the section
     * @param row          the row in the section; HEADER_ROW for the header
     * @param sectionCount how many sections the table has
     * @param rowCount     how many rows the section has
     */
    public IndexPath(int flags, int section, int row, int sectionCount, int rowCount) {
        this(flags, section, row, sectionCount, rowCount, row);
    }

    /**
     * As above, with an index the owner gives the row.
     */
    public IndexPath(int flags, int section, int row, int sectionCount, int rowCount, int index) {
        this.flags = flags;
        this.section = section;
        this.row = row;
        this.sectionCount = sectionCount;
        this.rowCount = rowCount;
        this.index = index;
    }

    /** The path of a section's header. */
    public static IndexPath forHeader(int section, int sectionCount) {
        return new IndexPath(0, section, HEADER_ROW, sectionCount, 0);
    }

    public int getSection() {
        return section;
    }

    public int getRow() {
        return row;
    }

    public int getSectionCount() {
        return sectionCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getIndex() {
        return index;
    }

    public boolean isHeader() {
        return row == HEADER_ROW;
    }

    public boolean isFirstRow() {
        return row == 0;
    }

    public boolean isLastRow() {
        return row == rowCount - 1;
    }

    public boolean hasBottomSpacing() {
        return (flags & FLAG_BOTTOM_SPACING) != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IndexPath)) {
            return false;
        }
        IndexPath other = (IndexPath) o;
        return section == other.section && row == other.row;
    }

    @Override
    public int hashCode() {
        return section * 31 + row;
    }

    @Override
    public String toString() {
        return "IndexPath[section=" + section + ", row=" + row + "]";
    }
}
