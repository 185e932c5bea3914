/*
 * Orders NotifyObjectExport by ascending objOrder: for orders 3 and 1 the difference is 2, which
 * is positive, so the first sorts after.
 */
package com.vallezo.maximo.notify.xml.export;

import java.util.Comparator;

public class ObjectComparator implements Comparator<NotifyObjectExport> 
{

	@Override
	public int compare(NotifyObjectExport object1, NotifyObjectExport object2) 
	{
		return object1.getObjOrder() - object2.getObjOrder();
	}
}
