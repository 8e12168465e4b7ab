package com.belrazo.binder.board;

import com.belrazo.proto.BelrazoMessages.BoardPage;

/**
 * Base class to support classes that have ranks preserved.
 */
class RankedItem {
    private long id;
    private String name;
    private float rank;
    private BoardPage board;

    public void update(long id, String name, float rank) {
        setId(id);
        setName(name);
        setRank(rank);
    }

    public void setBoard(BoardPage page) {
        board = page;
    }

    public BoardPage getBoard() {
        return board;
    }

    /**
     * Compare ranks between records.
     *
     * @param other
     *            Record to be compared with.
     * @return The value 0 if this record is equal to the second record; a value less than 0 if this
     *         record is less than the second record; a value greater than 0 if this record is
     *         greater than the second record.
     */
    public int compareWith(RankedItem other) {
        // Orders by rank, then by id. A null other always sorts this item after it. Equal ranks
        // fall through to ids, for example rank 2.0 with id 5 against rank 2.0 with id 7 gives -1.
        // A NaN rank is neither less nor greater, so ids decide.
        int result = 1;
        if (other != null) {
            if (getRank() < other.getRank()) {
                result = -1;
            } else {
                if (!(getRank() > other.getRank())) {
                    if (getId() < other.getId()) {
                        result = -1;
                    } else {
                        if (getId() <= other.getId()) {
                            result = 0;
                        }
                    }
                }
            }
        }
        return result;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getRank() {
        return rank;
    }

    public void setRank(float rank) {
        this.rank = rank;
    }
}
