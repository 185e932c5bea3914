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
 * @brief Accepts the event if the current or initial value of the given attribute is in the whitelist.
 */
public class StringValueWhitelistFilter implements EventFilter {
	
	/**
	 * Accepts an event when the current value, or for existing local records the loaded value, is
	 * allowed. A remote object always passes.
	 */
	protected final String attributeName;
	protected final Set<String> allowedValues;
	protected final String singleValue;
	protected final boolean singleValueSpecified;
	
	public StringValueWhitelistFilter(String attributeName, Set<String> allowedValues) {
		this.attributeName = attributeName;
		this.allowedValues = allowedValues;
		
		// The set is kept by reference. With exactly one value, that value is cached for equals().
		// An empty set allows only records that fall through to the remote case.
		if (allowedValues.size() == 1) {
			singleValueSpecified = true;
			singleValue = allowedValues.iterator().next();
		} else {
			singleValueSpecified = false;
			singleValue = null;
		}
	}
	
	public StringValueWhitelistFilter(String attributeName, String...allowedValues) {
		this(attributeName, new HashSet<String>(Arrays.asList(allowedValues)));
	}

	/**
	 * @param compareValue
	 * @return The result of the actual check. It is written so it can be used just like the built-in filters.
	 */
	protected boolean match(String compareValue) {
		if (singleValueSpecified) {
			// A null attribute value never equals singleValue, so it is rejected.
			return singleValue.equals(compareValue);
		}
		return this.allowedValues.contains(compareValue);
	}
	
	@Override
	public boolean filterEvent(MboRemote mbo) throws RemoteException, MXException {
		// New records have no earlier value, so only the current one decides.
		if (mbo.toBeAdded()) {
			return match(mbo.getString(attributeName));
		} else if (match(mbo.getString(attributeName))) {
			return true;
		} else if (mbo instanceof Mbo) {
			// For example, with APPR allowed, a record changed from APPR to CLOSE still passes,
			// because its loaded value was APPR.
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
		if (singleValueSpecified) return String.format("%s == '%s'", attributeName, singleValue);
		// For example, status IN ('APPR', 'INPRG'). The listed order follows the set's iteration
		// order.
		return String.format("%s IN ('%s')", attributeName, StringUtils.join(allowedValues, "', '"));
	}

}
