package com.belrazo.binder.board;

import java.util.Map;

/**
 * <p>
 * Callback interface for monitoring user changes.
 * </p>
 */
public interface UserEventListener {

    /**
     * <p>
     * Called when atom reset.
     * </p>
     */
    public void onReset();

    /**
     * <p>
     * Called when sub-atom added.
     * </p>
     * 
     * @param index
     *            where the sub-atom added.
     * @param key
     *            the array that monitoring this event
     */
    public void onItemAdded(int index, String key);

    /**
     * <p>
     * To get user key and user object counts.
     * </p>
     * 
     * @param keyCounts
     *            the map includes the user key and target object counts
     */
    public void onCountsLoaded(Map<String, Long> keyCounts);

    /**
     * <p>
     * Called when all atom are cleared.
     * </p>
     */
    public void onClear();

    /**
     * <p>
     * Get the updated counts.
     * </p>
     * 
     * @param keyCounts
     *            the map includes user key and target object count.
     */
    public void onCountsUpdated(Map<String, Long> keyCounts);

    /**
     * <p>
     * Called when sub-atom removed.
     * </p>
     * 
     * @param index
     *            where atom removed.
     * @param key
     *            the array that monitoring this event
     */
    public void onItemRemoved(int index, String key);

    /**
     * <p>
     * Called when sub-atoms updated.
     * </p>
     */
    public void onRefresh();

    /**
     * <p>
     * Called when there's some key and target object counts changed.
     * </p>
     * 
     * @param keyCounts
     *            the map includes key and target object counts
     */
    public void onCountsChanged(Map<String, Long> keyCounts);

    /**
     * <p>
     * Called when a sub-atom changed.
     * </p>
     * 
     * @param i
     *            the index of the changed sub-atom
     * @param key
     *            the array that monitoring this event
     */
    public void onItemChanged(int i, String key);

    /**
     * <p>
     * Call back for sync operation.
     * </p>
     */
    public void onSync();

    /**
     * <p>
     * Called when a sub-atom moved.
     * </p>
     * 
     * @param index
     *            the index moved from
     * @param key
     *            the array that monitoring this event
     */
    public void onItemMoved(int index, String key);

    /**
     * <p>
     * Called when a sub-atom is hidden
     * </p>
     * 
     * @param index
     *            the index of the hidden sub-atom
     * @param key
     *            the array that monitoring this event
     */
    public void onItemHidden(int index, String key);

    /**
     * <p>
     * Called when a sub-atom is shown
     * </p>
     * 
     * @param index
     *            the index of shown sub-atom
     * @param key
     *            the array that is monitoring this event
     */
    public void onItemShown(int index, String key);

    /**
     * <p>
     * Called when a sub-atom is pinned
     * </p>
     * 
     * @param index
     *            the index of pinned sub-atom
     * @param key
     *            the array that is monitoring this event
     */
    public void onItemPinned(int index, String key);

    /**
     * <p>
     * Called when all operations are done.
     * </p>
     */
    public void onDone();

}
