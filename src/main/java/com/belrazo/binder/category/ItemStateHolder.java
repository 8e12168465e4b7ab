/*
 * Holds a BoardState, three int values copied from its start, updated and end times, and a
 * separate enabled flag. The constructor and setBinder both reload the values. A null binder
 * leaves them as they were, which is -1 before any load.
 */
package com.belrazo.binder.category;

import com.belrazo.binder.board.BoardState;

public class ItemStateHolder {


    private BoardState binder = null;


    private int firstValue = -1;

    private int secondValue = -1;

    private int thirdValue = -1;

    private boolean enabled = false;


    public ItemStateHolder(BoardState binder) {
        this.binder = binder;
        loadValues();
    }


    public void setEnabled(boolean yesOrNo) {
        enabled = yesOrNo;
    }


    public boolean isEnabled() {
        return enabled;
    }


    protected void loadValues() {
        if (binder != null) {
            firstValue = (int) binder.getStartTime();
            secondValue = (int) binder.getUpdatedTime();
            thirdValue = (int) binder.getEndTime();
        }
    }


    public void setBinder(BoardState binder) {
        this.binder = binder;
        loadValues();
    }


    public BoardState getBinder() {
        return this.binder;
    }
}
