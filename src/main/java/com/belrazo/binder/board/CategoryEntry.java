package com.belrazo.binder.board;

import com.belrazo.proto.BelrazoMessages.UserBoardCategory;

/**
 * 
 * CategoryEntry wraps a board category.
 * 
 */
public class CategoryEntry {
	private UserBoardCategory category = null;
	private Object data = null;
	private boolean selected;
	private boolean expanded;
	private String sortKey;
	private boolean org;
	private boolean team;
	private String teamId;

	/**
	 * Create an unspecified slot.
	 */
	public CategoryEntry() {
	}

	/**
	 * Override the entry to carry generic object variable.
	 * 
	 * @param data
	 *            to be added to this object.
	 */
	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * @param category
	 *            protobuf message attached to this Wrapper.
	 */
	public void setCategory(UserBoardCategory category) {
		this.category = category;
	}

	/**
	 * @return generic data variable associated to entry.
	 */
	public Object getData() {
		return this.data;
	}

	/**
	 * Mark this category entry as being selected.
	 */
	public void select() {
		this.selected = true;
	}

	/**
	 * @return number of elements in the category.
	 */
	public long getCount() {
		return this.category != null ? this.category.getCount() : 0;
	}

	/**
	 * @return true if the category has no elements.
	 */
	public boolean isEmpty() {
		// With no category this is false, even though getCount then reports 0.
		return this.category != null && this.category.getCount() == 0;
	}

	/**
	 * @return true if this slot is selected by current user.
	 */
	public boolean isSelected() {
		return this.selected;
	}

	/**
	 * @return name of the category.
	 */
	public String getCategoryName() {
		return this.category != null ? this.category.getName() : null;
	}

	/**
	 * @return true if the category has been deleted; such an entry is not listed.
	 */
	public boolean isHidden() {
		return this.category != null && this.category.getDeleted();
	}

	/**
	 * Expand the current slot.
	 */
	public void expand() {
		this.expanded = true;
	}

	/**
	 * @return true if this slot is currently expanded.
	 */
	public boolean isExpanded() {
		return this.expanded;
	}

	/**
	 * @return sort key.
	 */
	public String getSortKey() {
		return this.sortKey;
	}

	/**
	 * Change sort key value.
	 * 
	 * @param newValue
	 *            is the new value to assign.
	 */
	public void setSortKey(String newValue) {
		this.sortKey = newValue;
	}

	/**
	 * Compare by category name, ignoring case; "Undefined category" sorts first.
	 */
	public int compareTo(CategoryEntry obj) {
		// A null own name keeps -1, so unnamed entries sort first.
		int result = -1;
		if (this.getCategoryName() == null) {
		} else {
			if (obj == null || obj.getCategoryName() == null) {
				// A null other entry or a null other name sorts after this one.
				result = 1;
			} else {
				// "Undefined category" sorts before every other name.
				if ("Undefined category".equals(this.getCategoryName())) {
					result = -1;
				} else {
					if ("Undefined category".equals(obj.getCategoryName())) {
						result = 1;
					} else {
						// Case-insensitive, so "apple" sorts before "Banana".
						result = this.getCategoryName().compareToIgnoreCase(obj.getCategoryName());
					}
				}
			}
		}
		return result;
	}

	/**
	 * @return sequence of the category; 0 for the undefined category.
	 */
	public long getCategoryId() {
		return this.category != null ? this.category.getSequence() : 0;
	}

	/**
	 * @return true for the undefined category, which holds the binders put in none.
	 */
	public boolean isDefault() {
		return getCategoryId() == 0;
	}

	/**
	 * Marks the entry as the category of the user's organization binders.
	 */
	public void markAsOrg() {
		this.org = true;
	}

	/**
	 * Marks the entry as the category of a team's binders; see setTeamId.
	 */
	public void markAsTeam() {
		this.team = true;
	}

	public boolean isTeamCategory() {
		return this.team;
	}

	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}

	public String getTeamId() {
		return this.teamId;
	}
}
