package com.vallezo.maximo.util;

import java.rmi.RemoteException;
import java.util.HashMap;

import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;

/**
 * Static class that holds objects that can be used in place of the MboValue
 * that would otherwise be taken from the MboValueAdapter
 */
public class MboValueFactory {
	
	/**
	 * Entries remain in effect for all later calls until resetMboValues clears them.
	 */
	private static HashMap<String, MboValue> attributes = new HashMap<String, MboValue>();
	private static MboValue defaultValue = null;
	
	/**
	 * Get MboValue to use.  If a default MboValue has been set use it, otherwise use the value
	 * of the MboValueAdapter
	 */
	public static MboValue getMboValue(MboValueAdapter mva) {
		// The default applies only to this lookup; per-attribute lookups ignore it.
		if(defaultValue != null) {
			return defaultValue;
		}
		return mva.getMboValue();
	}
	
	/**
	 * Get MboValue based on attribute to use.  If none has been added for the attribute use
	 * the MboValue object from MboValueAdapter
	 */
	public static MboValue getMboValue(MboValueAdapter mva, String attribute) throws RemoteException, MXException {
		// Attributes with no entry fall back to the adapter's own value.
		MboValue mv = attributes.get(attribute);
		if(mv != null) {
			return mv;
		}
		return mva.getMboValue(attribute);
	}
	
	/**
	 * Set a default dummy MboValue to use in place of the one associated to the adapter
	 */
	public static void setDefaultValue(MboValue value) {
		MboValueFactory.defaultValue = value;
	}
	
	/**
	 * Set dummy MboValue on an attribute level to use that based on MboValue attribute.
	 */
	public static void addMboValue(MboValue value, String attribute) {
		// A later call for the same attribute replaces the earlier value; storing null makes
		// lookups fall back to the adapter.
		MboValueFactory.attributes.put(attribute, value);
	}
	
	/**
	 * Clear the default and all attribute level MboValues
	 */
	public static void resetMboValues() {
		MboValueFactory.defaultValue = null;
		MboValueFactory.attributes.clear(); 
	}
}
