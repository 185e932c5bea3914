/*
 * Wraps one Maximo business object so that attribute writes can be chained, with each setter
 * returning the same wrapper. Every write combines the stored base flags with any per-call flags
 * by bitwise OR before passing them to the object, so a call can add flag bits but never clear
 * base ones. The conditional setters first read the current value and write only when it differs
 * or is not yet null. The bind methods swap the wrapped object or the base flags, and that change
 * applies to every later call.
 */
package com.vallezo.maximo.notify.util;

import java.rmi.RemoteException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * An exercise in decreasing the verbosity associated with the wretched MboRemote.
 * Provides a fluent interface for the same functions as {@link MboRemote}.
 */
public class MboMutator {
	/**
	 * Target of every read and write; it is replaced only through bindNewMbo, never copied.
	 */
	@NotNull
	private MboRemote mbo;

	/**
	 * OR-ed into the flags of every write, so a bit set here applies to all writes until
	 * bindNewBaseFlags replaces it.
	 */
	private long baseFlags;

	/**
	 * With base flags of 0, writes carry only the flags given per call, or 0 for the two-argument
	 * forms.
	 */
	public MboMutator(@NotNull MboRemote mbo) {
		this.mbo = mbo;
		this.baseFlags = 0;
	}

	public MboMutator(@NotNull MboRemote mbo, long bindFlags) {
		this.mbo = mbo;
		this.baseFlags = bindFlags;
	}

	/**
	 * Allows one wrapper to be reused across records while keeping the same base flags.
	 */
	public void bindNewMbo(@NotNull MboRemote newMbo) {
		this.mbo = newMbo;
	}

	public void bindNewBaseFlags(long newBaseFlags) {
		this.baseFlags = newBaseFlags;
	}

	public MboMutator setValueNull(String attribute) throws MXException, RemoteException{
		mbo.setValueNull(attribute, baseFlags);
		return this;
	}

	/**
	 * Example: base flags 2 with a modifier of 8 pass 10 to setValueNull, so bits set in both
	 * simply stay set.
	 */
	public MboMutator setValueNull(String attribute, long accessModifier) throws MXException, RemoteException{
		mbo.setValueNull(attribute, baseFlags | accessModifier);
		return this;
	}

	public MboMutator setValue(final String attribute, @NotNull String value) throws MXException, RemoteException {
		mbo.setValue(attribute, value, baseFlags);
		return this;
	}

	/**
	 * Argument order of the OR makes no difference, since bitwise OR is commutative.
	 */
	public MboMutator setValue(final String attribute, @NotNull String value, long flags) throws MXException, RemoteException {
		mbo.setValue(attribute, value, flags | baseFlags);
		return this;
	}

	public MboMutator setValue(final String attribute, boolean boolValue) throws MXException, RemoteException {
		mbo.setValue(attribute, boolValue, baseFlags);
		return this;
	}

	public MboMutator setValue(final String attribute, boolean boolValue, long flags) throws MXException, RemoteException {
		mbo.setValue(attribute, boolValue, flags | baseFlags);
		return this;
	}

	public MboMutator setValue(final String attribute, byte byteValue) throws MXException, RemoteException {
		mbo.setValue(attribute, byteValue, baseFlags);
		return this;
	}

	public MboMutator setValue(final String attribute, byte byteValue, long flags) throws MXException, RemoteException {
		mbo.setValue(attribute, byteValue, flags | baseFlags);
		return this;
	}

	/**
	 * Passing 0L means only the base flags reach the object, matching the direct two-argument
	 * forms above.
	 */
	public MboMutator setValue(final String attribute, short shortValue) throws MXException, RemoteException {
		return setValue(attribute, shortValue, 0L);
	}

	public MboMutator setValue(final String attribute, short shortValue, long flags) throws MXException, RemoteException {
		mbo.setValue(attribute, shortValue, flags | baseFlags);
		return this;
	}

	public MboMutator setValue(final String attribute, int intValue) throws MXException, RemoteException {
		return setValue(attribute, intValue, 0L);
	}

	public MboMutator setValue(final String attribute, int intValue, long flags) throws MXException, RemoteException {
		mbo.setValue(attribute, intValue, flags | baseFlags);
		return this;
	}

	public MboMutator setValue(final String attribute, long longValue) throws MXException, RemoteException {
		return setValue(attribute, longValue, 0L);
	}

	public MboMutator setValue(final String attribute, long longValue, long flags) throws MXException, RemoteException {
		mbo.setValue(attribute, longValue, flags | baseFlags);
		return this;
	}

	public MboMutator setValue(final String attribute, float floatValue) throws MXException, RemoteException {
		return setValue(attribute, floatValue, 0L);
	}

	public MboMutator setValue(final String attribute, float floatValue, long flags) throws MXException, RemoteException {
		mbo.setValue(attribute, floatValue, flags | baseFlags);
		return this;
	}

	public MboMutator setValue(final String attribute, double doubleValue) throws MXException, RemoteException {
		return setValue(attribute, doubleValue, 0L);
	}

	public MboMutator setValue(final String attribute, double doubleValue, long flags) throws MXException, RemoteException {
		mbo.setValue(attribute, doubleValue, flags | baseFlags);
		return this;
	}

	public MboMutator setValue(final String attribute, @NotNull byte[] bytesValue) throws MXException, RemoteException {
		return setValue(attribute, bytesValue, 0L);
	}

	public MboMutator setValue(final String attribute, @NotNull byte[] bytesValue, long flags) throws MXException, RemoteException {
		mbo.setValue(attribute, bytesValue, flags | baseFlags);
		return this;
	}

	public MboMutator setValue(final String attribute, @NotNull Date dateTimeValue) throws MXException, RemoteException {
		return setValue(attribute, dateTimeValue, 0L);
	}

	public MboMutator setValue(final String attribute, @NotNull Date dateTimeValue, long flags) throws MXException, RemoteException {
		mbo.setValue(attribute, dateTimeValue, flags | baseFlags);
		return this;
	}

	public MboMutator setIfDifferent(final String attribute, final String value) throws RemoteException, MXException {
		setIfDifferent(attribute, value, 0L);
		return this;
	}

	/**
	 * String.equals makes the check case-sensitive, so text differing only in case is still
	 * written; when nothing differs, no write is issued.
	 */
	public MboMutator setIfDifferent(final String attribute, final String value, final long flags) throws RemoteException, MXException {
		if (!mbo.getString(attribute).equals(value))
			mbo.setValue(attribute, value, flags | baseFlags);
		return this;
	}

	public MboMutator setIfDifferent(final String attribute, final boolean value) throws RemoteException, MXException {
		setIfDifferent(attribute, value, 0L);
		return this;
	}

	/**
	 * Compares against the boolean the object currently reports and skips the write when they
	 * already match.
	 */
	public MboMutator setIfDifferent(final String attribute, final boolean value, final long flags) throws RemoteException, MXException {
		if (mbo.getBoolean(attribute) != value)
			mbo.setValue(attribute, value, flags | baseFlags);
		return this;
	}

	public MboMutator setIfDifferent(final String attribute, final long value) throws RemoteException, MXException {
		setIfDifferent(attribute, value, 0L);
		return this;
	}

	/**
	 * Only the long overload has a conditional form for numbers; an int argument widens to long
	 * and uses it.
	 */
	public MboMutator setIfDifferent(final String attribute, final long value, final long flags) throws RemoteException, MXException {
		if (mbo.getLong(attribute) != value)
			mbo.setValue(attribute, value, flags | baseFlags);
		return this;
	}

	public MboMutator setNullIfNotNull(final String attribute) throws RemoteException, MXException {
		setNullIfNotNull(attribute, 0L);
		return this;
	}

	/**
	 * Attributes that are already null are left untouched, so no setValueNull call is made for
	 * them.
	 */
	public MboMutator setNullIfNotNull(final String attribute, final long flags) throws RemoteException, MXException {
		if (!mbo.isNull(attribute))
			mbo.setValueNull(attribute, flags | baseFlags);
		return this;
	}
}
