/*
 * Orders dates newest first by swapping the operands of Date.compareTo, so a later date sorts
 * before an earlier one.
 */
package com.belrazo.binder.search;

import java.util.Comparator;
import java.util.Date;

final class DateDescComparator implements Comparator<Date> {

    public int compare(Date lhd, Date rhd) {
        return compareDescending(lhd, rhd);
    }

    public int compareDescending(Date lhd, Date rhd) {
        return rhd.compareTo(lhd);
    }
}
