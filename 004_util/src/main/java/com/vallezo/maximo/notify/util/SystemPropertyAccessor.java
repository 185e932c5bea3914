/*
 * Reads the override key from a JVM system property and treats an unset, empty or whitespace-only
 * value as no key.
 */
package com.vallezo.maximo.notify.util;

public class SystemPropertyAccessor implements OverrideKeyAccessor
{
	@Override
	public String getOverrideKey() {
		String rc = System.getProperty(License.PROP_INFORMER_OVERRIDE_KEY);
		return rc == null || rc.trim().isEmpty() ? null : rc;
	}
	
}
