/*
 * Orders BoardState values by compareByRank, with a null first value sorting first; the raw casts
 * fail on other types.
 */
package com.belrazo.binder.board;

import java.util.Comparator;

class ItemNameComparator implements Comparator
{
  @Override
  public int compare(Object first, Object second)
  {
    return compareBoards((BoardState)first, (BoardState)second);
  }

  public int compareBoards(BoardState first, BoardState second)
  {
    if (first == null)
      return -1;
    return first.compareByRank(second);
  }
}
