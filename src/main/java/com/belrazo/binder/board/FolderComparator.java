package com.belrazo.binder.board;

import java.util.Comparator;

class FolderComparator implements Comparator {
	/**
	 * Compare two folder entries by name.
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
		// Any argument that is not a FolderEntry throws ClassCastException.
		FolderEntry item1 = (FolderEntry) obj1;
		FolderEntry item2 = (FolderEntry) obj2;
		return this.compareFolders(item1, item2);
	}

	/**
	 * Compare two folder entries by name.
	 * 
	 * @param folder1
	 *            is the first item to compare.
	 * @param folder2
	 *            is the second item to compare.
	 * @return -1, 0, +1, depending on initial object before, same or after
	 *         given reference object.
	 */
	public int compareFolders(FolderEntry folder1, FolderEntry folder2) {
		// A null first argument sorts before anything, even another null. The second is passed
		// through to compareByName.
		return folder1 == null ? -1 : folder1.compareByName(folder2);
	}
}
