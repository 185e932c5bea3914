/*
 * Adapts a remote business-object set to a read-only java.util.Collection of VelocityMbo wrappers,
 * and also offers the same get(key) lookup that VelocityMbo has. Iteration, size and emptiness are
 * answered by the remote set. Checked remote and application exceptions are rethrown as
 * RuntimeException because Collection methods cannot declare them. Every mutating or search method
 * throws UnsupportedOperationException. The iterator, getString and getRelationship all move or
 * read the one cursor of the wrapped set, so they share its position.
 */
package com.vallezo.maximo.notify.velocity;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public class VelocityMboSet implements Collection<VelocityMbo> {

	/**
	 * Stays one element ahead: it holds the wrapper for the record at the cursor and advances the
	 * cursor when that wrapper is handed out, so hasNext needs no remote call.
	 */
	private class MboSetIterator implements Iterator<VelocityMbo> {
		
		private VelocityMbo nextElement;
		
		/**
		 * Rewinds the shared cursor to the first record; on an empty set nextElement stays null,
		 * so hasNext is false at once.
		 */
		public MboSetIterator() throws RemoteException, MXException {
			msr.moveFirst();
			MboRemote mr = msr.getMbo();
			nextElement = mr == null ? null : new VelocityMbo(mr);
		}

		public boolean hasNext() {
			return nextElement != null;
		}

		/**
		 * After hasNext turns false, a further call returns the held null and calls moveNext
		 * again.
		 */
		public VelocityMbo next() {
			try {
				VelocityMbo rc = nextElement;
				MboRemote mr = msr.moveNext();
				nextElement = mr == null ? null : new VelocityMbo(mr);
				return rc;
			} catch (MXException e) {
				throw new RuntimeException(e);
			} catch (RemoteException e) {
				throw new RuntimeException(e);
			}
		}

		public void remove() {
			throw new UnsupportedOperationException("remove");
		}
		
	}
	
	private MboSetRemote msr;
	
	public VelocityMboSet(MboSetRemote msr) {
		this.msr = msr;
	}
	
	/**
	 * Integer keys pick the record at that index. String keys behave as in VelocityMbo but act on
	 * the record at the cursor.
	 */
	public Object get(Object key) throws MXException, RemoteException {
		if (key instanceof Integer) {
			int i = (Integer)key;
			return new VelocityMbo(msr.getMbo(i));
		} else if (key instanceof String) {
			String str = (String) key;
			if (str.startsWith("REL_")) {
				return getRelationship(str.substring(4));
			} else {
				return getString(str);
			}
		} else {
			return null;
		}
	}
	
	public String getString(String attribute) throws MXException, RemoteException {
		// A negative position means the cursor has not been placed yet, so the first record is
		// used; otherwise the value comes from whatever record the cursor is on, which an earlier
		// iteration may have moved.
		if (msr.getCurrentPosition() < 0) {
			msr.moveFirst();
		}
		return msr.getMbo().getString(attribute);
	}
	
	public VelocityMboSet getRelationship(String relationship) throws MXException, RemoteException {
		if (msr.getCurrentPosition() < 0) {
			msr.moveFirst();
		}
		// The related set comes from a new VelocityMbo built on each call, so its relationship map
		// is not shared between calls.
		VelocityMbo vm = new VelocityMbo(msr.getMbo());
		return vm.getRelationship(relationship);
	}

	public boolean add(VelocityMbo o) {
		throw new UnsupportedOperationException("add");
	}

	public boolean addAll(Collection<? extends VelocityMbo> c) {
		throw new UnsupportedOperationException("addAll");
	}

	public void clear() {
		throw new UnsupportedOperationException("clear");
	}

	public boolean contains(Object o) {
		throw new UnsupportedOperationException("contains");
	}

	public boolean containsAll(Collection<?> c) {
		throw new UnsupportedOperationException("containsAll");
	}

	public boolean isEmpty() {
		try {
			return msr.count() == 0;
		} catch (MXException e) {
			throw new RuntimeException(e);
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}

	public Iterator<VelocityMbo> iterator() {
		try {
			return new MboSetIterator();
		} catch (MXException e) {
			throw new RuntimeException(e);
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean remove(Object o) {
		throw new UnsupportedOperationException("remove");
	}

	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException("removeAll");
	}

	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException("retainAll");
	}

	public int size() {
		try {
			return msr.count();
		} catch (MXException e) {
			throw new RuntimeException(e);
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}

	public Object[] toArray() {
		throw new UnsupportedOperationException("toArray");
	}

	public <T> T[] toArray(T[] a) {
		throw new UnsupportedOperationException("toArray");
	}
}
