package com.vallezo.maximo.notify.util;

/**
 * Abstracts where the license override key is stored.
 */
public interface OverrideKeyAccessor
{
	/**
	 * Returns the value of the override key.
	 * @return String value holding the key, returns null if there is no override key.
	 */
	String getOverrideKey();
}
