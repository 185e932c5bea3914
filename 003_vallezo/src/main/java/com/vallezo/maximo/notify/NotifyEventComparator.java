/*
 * Sorts notify events into a fixed type order, with catalog and notification events also ordered
 * by ascending sequence. The compare method walks the types from highest priority down and returns
 * at the first type that exactly one of the two events has. The main method builds seven sample
 * events, sorts a shuffled list with this comparator and prints each event's type and sequence.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.xml.NotificationEvent;
import com.vallezo.maximo.notify.xml.NotificationEvent.EVENT_TYPE;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NotifyEventComparator implements Comparator<NotifyEvent> {

	/**
	 * The instrumentation, log and screenshot events get no sequence, because the comparator never
	 * reads sequence for those types.
	 */
	public static void main(String[] args) {
		ArrayList<NotifyEvent> list = new ArrayList<NotifyEvent>();

		NotifyEvent ne1 = new NotifyEvent();
		ne1.setType(NotificationEvent.EVENT_TYPE.NOTIFICATION);
		ne1.setSequence(1L);

		NotifyEvent ne2 = new NotifyEvent();
		ne2.setType(NotificationEvent.EVENT_TYPE.NOTIFICATION);
		ne2.setSequence(2L);

		NotifyEvent ne3 = new NotifyEvent();
		ne3.setType(NotificationEvent.EVENT_TYPE.CATALOG);
		ne3.setSequence(1L);

		NotifyEvent ne4 = new NotifyEvent();
		ne4.setType(NotificationEvent.EVENT_TYPE.CATALOG);
		ne4.setSequence(2L);

		NotifyEvent ne5 = new NotifyEvent();
		ne5.setType(NotificationEvent.EVENT_TYPE.INSTRUMENTATION);

		NotifyEvent ne6 = new NotifyEvent();
		ne6.setType(NotificationEvent.EVENT_TYPE.LOG);

		NotifyEvent ne7 = new NotifyEvent();
		ne7.setType(NotificationEvent.EVENT_TYPE.SCREENSHOT);

		list.add(ne4);
		list.add(ne5);
		list.add(ne6);
		list.add(ne7);
		list.add(ne2);
		list.add(ne3);
		list.add(ne1);

		// Collections.sort is stable, so events that compare as 0, such as two log events, keep
		// their insertion order.
		Collections.sort(list, new NotifyEventComparator());

		for (NotifyEvent e : list) {
			System.out.println(e.getType() + " " + e.getSequence());
		}

	}

	/**
	 * Each pair of branches ranks one type: if only o1 has it, o1 sorts first (-1); if only o2 has
	 * it, o1 sorts after it (1).
	 */
	@Override
	public int compare(NotifyEvent o1, NotifyEvent o2) {

		// Order: catalog, notification, instrumentation, log, screenshot; catalog and notification by sequence
		if (o1.getType() != EVENT_TYPE.CATALOG && o2.getType() == EVENT_TYPE.CATALOG) {
			return 1;
		} else if (o1.getType() == EVENT_TYPE.CATALOG && o2.getType() != EVENT_TYPE.CATALOG) {
			return -1;
		} else if (o1.getType() == EVENT_TYPE.CATALOG && o2.getType() == EVENT_TYPE.CATALOG) {
			// Ascending by sequence: catalog 1 against catalog 2 gives 1 - 2 = -1, so sequence 1
			// comes first.
			return (int) (o1.getSequence() - o2.getSequence());
		} else if (o1.getType() != EVENT_TYPE.NOTIFICATION && o2.getType() == EVENT_TYPE.NOTIFICATION) {
			return 1;
		} else if (o1.getType() == EVENT_TYPE.NOTIFICATION && o2.getType() == EVENT_TYPE.NOTIFICATION) {
			return (int) (o1.getSequence() - o2.getSequence());
		} else if (o1.getType() == EVENT_TYPE.NOTIFICATION && o2.getType() != EVENT_TYPE.NOTIFICATION) {
			return -1;
		} else if (o1.getType() != EVENT_TYPE.INSTRUMENTATION && o2.getType() == EVENT_TYPE.INSTRUMENTATION) {
			return 1;
		} else if (o1.getType() == EVENT_TYPE.INSTRUMENTATION && o2.getType() != EVENT_TYPE.INSTRUMENTATION) {
			return -1;
		} else if (o1.getType() != EVENT_TYPE.LOG && o2.getType() == EVENT_TYPE.LOG) {
			return 1;
		} else if (o1.getType() == EVENT_TYPE.LOG && o2.getType() != EVENT_TYPE.LOG) {
			return -1;
		} else if (o1.getType() != EVENT_TYPE.SCREENSHOT && o2.getType() == EVENT_TYPE.SCREENSHOT) {
			return 1;
		} else if (o1.getType() == EVENT_TYPE.SCREENSHOT && o2.getType() != EVENT_TYPE.SCREENSHOT) {
			return -1;
		}

		// Reached when both events share one of the last three types, or when neither event's type
		// is tested above.
		return 0;
	}

}
