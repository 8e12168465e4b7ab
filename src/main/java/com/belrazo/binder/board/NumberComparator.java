package com.belrazo.binder.board;

import com.belrazo.proto.BelrazoMessages.BoardMember;
import com.belrazo.proto.BelrazoMessages.BoardAccessType;

import java.util.Comparator;

/**
 * 
 * NumberComparator is a helper class used to sort {@link BoardMember} objects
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
		BoardMember item1 = (BoardMember) obj1;
		BoardMember item2 = (BoardMember) obj2;
		return this.compareNumbers(item1, item2);
	}

	public int compareNumbers(BoardMember first, BoardMember second) {
		BoardAccessType number1 = first.getType();
		BoardAccessType number2 = second.getType();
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
