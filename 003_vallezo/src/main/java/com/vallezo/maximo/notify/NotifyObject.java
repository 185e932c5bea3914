/*
 * Object rows that belong to a notification. add only works under an ISNOTIFY owner. The first
 * object becomes the read-only main object with order 0, and later ones take their order from the
 * set's count. Deleting cascades to the NOTIFYATTRIBUTE rows and undeleting restores them. Saved
 * rows lock their structural fields in init. modify passes the change up to the owning
 * notification when it has the same NOTIFYID.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.BitFlag;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class NotifyObject extends Mbo implements NotifyObjectRemote {
	private static final long serialVersionUID = -1463379550344766901L;

	public NotifyObject(MboSet ms) throws RemoteException {
		super(ms);
		
		
	}
	
	@Override
	public void add() throws RemoteException, MXException {
		MboRemote owner = getOwner();
		// Adding without an ISNOTIFY owner is rejected.
		if (owner == null || !owner.getName().equals("ISNOTIFY")) {
			// The check runs before super.add(), so no row is created when the owner is missing or
			// is of another type.
			throw new MXApplicationException("mxnotify", "onlyAddedFromNotify");
		}
		
		super.add();
		
		setValue("NOTIFYID", owner.getString("NOTIFYID"));
		setValue("OBJORDER", 0);
		
		// With count() at 0 the row is treated as the main object: ISMAIN is set past access
		// checks and the whole row is made read-only. Otherwise OBJORDER is the current count.
		if (this.getThisMboSet().count() == 0) {
			this.setValue("ISMAIN", true, MboConstants.NOACCESSCHECK);
			this.setFlag(MboConstants.READONLY, true);
			
		} else {
			this.setValue("OBJORDER", this.getThisMboSet().count());	
		}
		
	}
	
	@Override
	public void delete(long flag) throws RemoteException, MXException {
		BitFlag bf = new BitFlag(flag);
		// Read-only rows, such as the main object, can only be deleted when NOACCESSCHECK is in
		// the flag or this object's own flag 1 is set.
		if (!isFlagSet(1L) //Not a system delete
				&& isFlagSet(MboConstants.READONLY) //Can this object only be deleted by the system?
				&& !bf.isFlagSet(MboConstants.NOACCESSCHECK))  //Not a system delete
		{
			throw new MXApplicationException("informer", "cannotDeleteBaseObj");
		}

		super.delete(flag);		
		
		// Child attributes are deleted with the same flag. modify() then marks the owning
		// notification as changed.
		DeleteTransactable.resetDeleteAll(this.getMboSet("NOTIFYATTRIBUTE"), flag);
		modify();
	}
	
	@Override
	public void undelete() throws MXException, RemoteException {
		super.undelete();
		
		// Reverses the cascade from delete so the attributes come back with the object.
		this.getMboSet("NOTIFYATTRIBUTE").undeleteAll();
	}
	
	@Override
	   public void init() throws MXException {
	      super.init();
	      
	      try {
	    	  // New rows stay editable until saved. For saved rows, the main object also locks
	    	  // OBJORDER, because add fixed it at 0.
	    	  if (!this.toBeAdded() && this.getBoolean("ISMAIN")) {
	    		  // ISMAIN is manually accounted for in add(), so after it is added, its values cannot change.
				  String[] fields = {
				    		  "OBJECTNAME"
				    		  , "PARENT"
				    		  , "RELATIONSHIP"
				    		  , "OBJORDER"
				    		  , "RECURSIVE"
				      };
				  this.setFieldFlag( fields, MboConstants.READONLY, true );
			  } else if (!this.toBeAdded()) {
				  String[] fields = {
				    		  "OBJECTNAME"
				    		  , "PARENT"
				    		  , "RELATIONSHIP"
				    		  , "RECURSIVE"
				      };
				  this.setFieldFlag( fields, MboConstants.READONLY, true );
			  }
	      } catch (RemoteException e) {
	    	  //probably cannot happen
	      }
	      
	   }
	
	public void modify() throws MXException, RemoteException {
		super.modify();
		MboRemote owner = this.getOwner();
		// The notification is only marked changed when the owner is an ISNOTIFY NotifyRemote whose
		// NOTIFYID matches this row.
		if (owner != null && owner instanceof NotifyRemote && owner.isBasedOn("ISNOTIFY") && owner.getLong("NOTIFYID") == this.getLong("NOTIFYID")) {
			((NotifyRemote) owner).modify();
		}
	}
	
}
