/*
 * Domain for a saved query name in QUERY. The constructor builds the list criteria once from the
 * informer.query.owners server property. Public queries of the record's app are always listed;
 * queries owned by the configured owners are added when the property is set. Choosing a query
 * clears PROCESSNAME.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.NotifyConstants;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.server.MXServer;
import psdi.util.MXException;

/*
 * FldClauseName
 *
 * Restricts to queries with given application
 */
@SuppressWarnings("serial")
public class FldClauseName extends MAXTableDomain {
    public FldClauseName(MboValue mbv) {
        super(mbv);
        this.setRelationship("query", "clausename = :clausename");

        String[] target = new String[1];
        target[0] = "clausename";

        String[] source = new String[1];
        source[0] = "clausename";

        setKeyMap("query", target, source);
        StringBuffer queryOwners = new StringBuffer();
        try {
	        String tmpOwners = MXServer.getMXServer().getProperty("informer.query.owners");
	        if (tmpOwners != null && tmpOwners.trim().length() > 0)
	        {
	        	// Example: "OWNER1, 'OWNER2'" becomes 'OWNER1','OWNER2', giving "app = :app and
	        	// (ispublic = :yes or owner in ('OWNER1','OWNER2'))".
	        	String[] owners = tmpOwners.split(",");
	        	for (String owner : owners)
	        	{
	        		owner = owner.trim();
	        		
	        		// Quotes are added only where missing, so entries already quoted are not
	        		// quoted twice.
	        		if (!owner.startsWith("'")) {
	        			owner = "'" + owner;
	        		}
	        		if (!owner.endsWith("'")) {
	        			owner = owner + "'";
	        		}
	        		if (queryOwners.length() > 0) {
	        			queryOwners.append(",");
	        		}
	        		queryOwners.append(owner);
	        	}
	        }
        } catch (RemoteException e) {
			// If the property cannot be read, the error is logged and the criteria fall back to
			// public queries only.
			NotifyConstants.INFORMER_LOGGER.error(e.getMessage(), e);
		}
        String query = "app = :app";
        if (queryOwners.length() > 0) {
        	query += " and (ispublic = :yes or owner in (" + queryOwners.toString() + "))";
        } else {
        	query += " and ispublic = :yes";
        }
        this.setListCriteria(query);
    }

    public boolean hasList() {
        return true;
    }


     @Override
     public void action() throws RemoteException, MXException
     {
    	 super.action();
    	 if(!this.getMboValue().isNull())
    	 {
    		 // A chosen query and a PROCESSNAME are not kept together after this edit.
    		 this.getMboValue("PROCESSNAME").setValueNull();
    	 }
     }

}
