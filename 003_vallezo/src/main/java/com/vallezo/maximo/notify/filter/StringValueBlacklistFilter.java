package com.vallezo.maximo.notify.filter;

import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.StringUtils;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Rejects an event only when the current value, and for existing local records also the loaded
 * value, is blacklisted. A remote object always passes.
 */
public class StringValueBlacklistFilter implements EventFilter {

	protected final String attributeName;
	protected final Set<String> disallowedValues;
	protected final String singleValue;
	protected final boolean singleValueSpecified;
	
	public StringValueBlacklistFilter(String attributeName, Set<String> disallowedValues) {
		this.attributeName = attributeName;
		this.disallowedValues = disallowedValues;

		// The set is kept by reference. With exactly one value, that value is cached for equals().
		// An empty set blacklists nothing.
		if (disallowedValues.size() == 1) {
			singleValueSpecified = true;
			singleValue = disallowedValues.iterator().next();
		} else {
			singleValueSpecified = false;
			singleValue = null;
		}
	}
	
	public StringValueBlacklistFilter(String attributeName, String...disallowedValues) {
		this(attributeName, new HashSet<String>(Arrays.asList(disallowedValues)));
	}

	/**
	 * @param compareValue
	 * @return The result of the actual check. It is written so it can be used just like the built-in filters.
	 */
	protected boolean match(String compareValue) {
		if (singleValueSpecified) {
			// A null attribute value never equals singleValue, so it passes.
			return !singleValue.equals(compareValue);
		}
		return !this.disallowedValues.contains(compareValue);
	}
		
	@Override
	public boolean filterEvent(MboRemote mbo) throws RemoteException, MXException {
		// New records have no earlier value, so only the current one is checked.
		if (mbo.toBeAdded()) {
			return match(mbo.getString(attributeName));
		} else if (match(mbo.getString(attributeName))) {
			return true;
		} else if (mbo instanceof Mbo) {
			// For example, with CAN blacklisted, a record changed from WAPPR to CAN still passes,
			// because its loaded value was WAPPR.
			String prevStatus = ((Mbo)mbo).getMboValue(attributeName).getInitialValue().asString();
			return match(prevStatus);
		}
		
		// For some reason, we don't have local values.  This generally implies some
		// sort of remote instantiation, so our getInitialValue() function will not
		// function since the values aren't passed over RMI.
		NotifyConstants.INFORMER_LOGGER.debug("Cannot evaluate previous values of a remote object. Skipping filter.");
		return true;
	}
	
	public String toString() {
		if (singleValueSpecified) return String.format("%s != '%s'", attributeName, singleValue);
		// For example, status NOT IN ('CAN', 'CLOSE'). The listed order follows the set's
		// iteration order.
		return String.format("%s NOT IN ('%s')", attributeName, StringUtils.join(disallowedValues, "', '"));
	}
}
