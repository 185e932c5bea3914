/*
 * A set of notification object rows that, on validate, checks that each object is not ordered
 * before its parent. It first maps each object name to its highest OBJORDER among rows not marked
 * for deletion. Then every non-main row whose parent is another object is checked against that
 * map.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class NotifyObjectSet extends MboSet {

	private static final long serialVersionUID = -1102781459638760426L;

	public NotifyObjectSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet mboSet) throws MXException, RemoteException {
		return new NotifyObject(mboSet);
	}
	
	@Override
	public void validate() throws MXException, RemoteException {
		super.validate();
		
		// The map must be built from the whole set before any row is checked.
		validateObjOrder(collectObjOrder());
	}
	
	private void validateObjOrder(Map<String, Integer> objOrder) 
			throws RemoteException, MXException {
		Enumeration<Mbo> e = mboVec.elements();
		while (e.hasMoreElements()) {
			Mbo mbo = e.nextElement();
			// The main object and self-parented rows are skipped; parents with no row in the set
			// are not checked either.
			if (mbo != null && !mbo.toBeDeleted() && !mbo.getBoolean("ISMAIN")
					&& !mbo.getString("OBJECTNAME").contentEquals(mbo.getString("PARENT"))) {
				Integer parentOrder = objOrder.get(mbo.getString("PARENT"));
				// The child may share the parent's order. With PARENT at order 3 and the child at
				// 2 this throws, and with both at 2 it passes.
				if (parentOrder != null && parentOrder > mbo.getInt("OBJORDER")) {
					String title = mbo.getMboSetInfo("ISNOTIFYOBJECT").getAttribute("OBJORDER").getTitle();
					throw new MXApplicationException(
							"informer",
							"objectOrderProblem",
							new String[] {
									mbo.getString("PARENT"),
									mbo.getString("OBJECTNAME"),
									Integer.toString(objOrder.get(mbo.getString("PARENT"))),
									title,
							}
					);
				}
			}
		}
	}
	
	private Map<String, Integer> collectObjOrder() throws RemoteException, MXException {
		HashMap<String, Integer> rc = new HashMap<String, Integer>();
		
		Enumeration<Mbo> e = mboVec.elements();
		while (e.hasMoreElements()) {
			Mbo mbo = e.nextElement();
			if (mbo != null && !mbo.toBeDeleted()) {
				//If the object is already in the list, only replace the entry if the order is greater
				String objectName = mbo.getString("OBJECTNAME");
				if (rc.containsKey(objectName)) {
					// The highest order wins. If an object appears at orders 1 and 3, children are
					// checked against 3.
					if (rc.get(objectName) < mbo.getInt("OBJORDER")) {
						rc.put(objectName, mbo.getInt("OBJORDER"));
					}
				} else {
					rc.put(objectName, mbo.getInt("OBJORDER"));
				}
				
			}
		}
		
		return rc;
	}
}
