package com.belrazo.binder.board;

import com.belrazo.proto.BelrazoMessages.BoardItem;
import com.belrazo.proto.BelrazoMessages.ItemRank;

import java.util.Comparator;

/**
 * 
 * NumberComparator is a helper class used to sort {@link BoardItem} objects
 * by descending rank.
 * 
 */
class NumberComparator implements Comparator {
	final BoardState outer;

	NumberComparator(BoardState outer) {
		this.outer = outer;
	}

	@Override
	public int compare(Object obj1, Object obj2) {
		BoardItem item1 = (BoardItem) obj1;
		BoardItem item2 = (BoardItem) obj2;
		return this.compareNumbers(item1, item2);
	}

	public int compareNumbers(BoardItem first, BoardItem second) {
		ItemRank number1 = first.getRank();
		ItemRank number2 = second.getRank();
		int result;

		// Higher rank numbers sort first, so ranks 5 and 2 order as 5, 2. Explicit comparison
		// avoids the overflow that subtraction can hit.
		if (number1.getNumber() < number2.getNumber()) {
			result = 1;
		}

		else if (number1.getNumber() > number2.getNumber()) {
			result = -1;
		}

		else {
			result = 0;
		}

		return result;

	}
}
