package com.vallezo.maximo.notify.filter;

import psdi.mbo.MboRemote;

/**
 * An event filter that always disallows processing.
 */
public class RejectAllFilter implements EventFilter {
	
	@Override
	public boolean filterEvent(MboRemote mbo) {
		return false;
	}
	
	/**
	 * Shows as the literal false when a FilterChain is joined into text.
	 */
	public String toString() {
		return "false";
	}
	
}
