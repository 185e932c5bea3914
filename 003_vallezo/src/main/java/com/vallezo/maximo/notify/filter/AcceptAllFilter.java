package com.vallezo.maximo.notify.filter;

import psdi.mbo.MboRemote;

/**
 * @brief An event filter that always allows the event to be processed.
 */
public class AcceptAllFilter implements EventFilter {

	@Override
	public boolean filterEvent(MboRemote mbo) {
		return true;
	}
	
	/**
	 * Shows as the literal true when a FilterChain is joined into text.
	 */
	public String toString() {
		return "true";
	}
}
