package com.belrazo.binder.board;

import java.util.Comparator;

class CategoryComparator implements Comparator {
	/**
	 * Compare two slot names for alphabetic order.
	 * 
	 * @param obj1
	 *            is the first object to compare.
	 * @param obj2
	 *            is the second object to compare.
	 * @return -1, 0, +1, depending on initial object before, same or after
	 *         given reference object.
	 */
	@Override
	public int compare(Object obj1, Object obj2) {
		// Any argument that is not a CategoryEntry throws ClassCastException.
		CategoryEntry item1 = (CategoryEntry) obj1;
		CategoryEntry item2 = (CategoryEntry) obj2;
		return this.compareCategories(item1, item2);
	}

	/**
	 * Compare two slot names for alphabetic order.
	 * 
	 * @param category1
	 *            is the first slot to compare.
	 * @param category2
	 *            is the second slot to compare.
	 * @return -1, 0, +1, depending on initial object before, same or after
	 *         given reference object.
	 */
	public int compareCategories(CategoryEntry category1, CategoryEntry category2) {
		// A null first argument sorts first. A null second argument is passed on, and compareTo
		// returns 1 for it when this name is set.
		return category1 == null ? -1 : category1.compareTo(category2);
	}
}
