package com.vallezo.maximo.notify.util;

import java.rmi.RemoteException;

import org.jetbrains.annotations.NotNull;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * An exercise in decreasing the verbosity associated with awkwardly removing variable reuse in iterative contexts.
 * Provides 'foreach'-like behavior while eliminating the need for multiple variables.
 */
public class MboSetIterator {
	@NotNull
	private MboSetRemote mMboSet;

	private int mIdx;

	/**
	 * Iteration starts at index 0; the set itself is not reset here.
	 */
	public MboSetIterator(@NotNull MboSetRemote mboSet) {
		mMboSet = mboSet;
		mIdx = 0;
	}

	public MboSetIterator(@NotNull MboSetRemote mboSet, boolean discardable) throws RemoteException, MXException {
		this(mboSet);
		if (discardable)
			mboSet.setFlag(MboConstants.DISCARDABLE, true);	// DISCARDABLE is the discardable flag
	}

	/**
	 * The where clause is applied and the set reset before any fetch, so index 0 refers to the
	 * filtered rows.
	 */
	public MboSetIterator(@NotNull MboSetRemote mboSet, boolean discardable, @NotNull String where) throws RemoteException, MXException {
		this(mboSet, discardable);
		mboSet.setWhere(where);
		mboSet.reset();
	}

	public MboRemote moveFirst() throws RemoteException, MXException {
		// Rewinds to 0; after the fetch the index is 1, ready for moveNext.
		mIdx = 0;
		return moveNext();
	}

	/**
	 * The index advances on every call, even when nothing is returned.
	 */
	public MboRemote moveNext() throws RemoteException, MXException {
		return mMboSet.getMbo(mIdx++);	// post-increment shenanigan so index is evaluated first and incremented after
	}
}
