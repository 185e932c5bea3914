/*
 * Joins filters with logical AND: an event passes only if each filter accepts it, checked in list
 * order and stopping at the first rejection.
 */
package com.vallezo.maximo.notify.filter;

import com.vallezo.maximo.notify.util.StringUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public class FilterChain implements EventFilter {
	
	protected List<EventFilter> mFilters;
	
	public FilterChain(List<EventFilter> filters) {
		// The list is stored as given, not copied, so later changes to it change the chain.
		mFilters = filters;
	}
	
	public FilterChain() {
		this(new ArrayList<EventFilter>());
	}
	
	public FilterChain(EventFilter...filters) {
		this(new ArrayList<EventFilter>(Arrays.asList(filters)));
	}
	
	public void addFilter(EventFilter filter) {
		mFilters.add(filter);
	}

	@Override
	public boolean filterEvent(MboRemote mbo) throws RemoteException, MXException {
		// An empty chain never enters the loop and so accepts every event.
		boolean allowed = true;
		Iterator<EventFilter> filterItr = mFilters.iterator();
		while (allowed && filterItr.hasNext()) {
			allowed = filterItr.next().filterEvent(mbo);
		}
		return allowed;
	}
	
	public String toString() {
		return StringUtils.join(mFilters, " && ");
	}

}
