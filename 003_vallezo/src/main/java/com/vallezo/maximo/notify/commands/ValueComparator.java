/*
 * Comparator that sorts ValueDO objects ascending with Integer.compare, which stays correct for
 * the Integer.MAX_VALUE default index where a subtraction would overflow.
 */
package com.vallezo.maximo.notify.commands;

import java.util.Comparator;

public class ValueComparator implements Comparator<ValueDO>{

	public ValueComparator() {
		super();
	}

	// Orders values by their index
	@Override
	public int compare(ValueDO value1, ValueDO value2) {
		return Integer.compare(value1.getIndex(), value2.getIndex());
	}
}
