package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.NotifyConstants;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * Field adapter for the alternate trigger root.
 * A pretty simple adapter... All this does is 
 * verify that each comma separated entry the user provided is a
 * valid Maximo object name.
 */
public class FldAltTrigRoot extends MboValueAdapter {
	private static MXLogger logger = NotifyConstants.INFORMER_LOGGER;
	public FldAltTrigRoot(MboValue mbv) {
		super(mbv);
	}
	@Override
	public void validate() 
			throws MXException, RemoteException {
		if (!getMboValue().isNull()) {
			// Entries are trimmed: "WORKORDER, ASSET" looks up "ASSET" without its space. An
			// empty entry between two commas is looked up as well.
			final String[] roots = getMboValue().getString().trim().split("\\s*,\\s*");
			SqlFormat sqlf = new SqlFormat("objectname = :1");
			MboSetRemote objSet = getMboValue().getMbo().getMboSet("$maxobject", "MAXOBJECT", "");
			for(String root : roots) {
				if (logger.isDebugEnabled())  {
					logger.debug("Validating alternate trigger root " + root);
				}
				// One SqlFormat and one set are reused; the where clause is replaced and the set
				// reset for each root.
				sqlf.setObject(1, "MAXOBJECT", "OBJECTNAME", root);
				objSet.setWhere(sqlf.format());
				objSet.reset();
				if (objSet.isEmpty()) {
					String[] args = new String[] { root };
					// Validation stops at the first root that does not name a MAXOBJECT record.
					throw new MXApplicationException("informer",	"invalidTrigRoot", args);
				}
			}
		}
	}
}
