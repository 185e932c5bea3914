/*
 * Field for a subcatalog prefix. Setting it writes CATALOG as the prefix, "_" and PARENT; for
 * example prefix LATE with parent WO gives LATE_WO. Validation allows only ASCII letters and
 * digits. It also rejects a prefix that another row of the same set with the same PARENT already
 * uses, ignoring case.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.MboSetIterator;

import java.rmi.RemoteException;
import java.util.regex.Pattern;

import psdi.mbo.MboRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

@SuppressWarnings("serial")
public class FldCatalogPrexfix extends MboValueAdapter
{

	public FldCatalogPrexfix()
	{
		super();
	}

	public FldCatalogPrexfix(MboValue mbv)
	{
		super(mbv);
	}

	@Override
	public void action() throws MXException, RemoteException {
		super.action();
		// A null prefix leaves CATALOG as it was.
		if (!this.getMboValue().isNull())
		{
			this.getMboValue("CATALOG").setValue(this.getMboValue().getString() + "_" + this.getMboValue("PARENT").getString());
		}

	}

	@Override
	public void validate() throws RemoteException, MXException {
		super.validate();
		// Any character outside A-Z, a-z and 0-9 fails, underscore and space included; the find
		// finds nothing in an empty string, so an empty value passes this check.
		if (Pattern.compile("[^A-Za-z0-9]").matcher(this.getMboValue().getString()).find())
		{
			throw new MXApplicationException("informer", "notAlphanumeric",new String[]{"Subcatalog"});
		}
		MboSetIterator catalogItr = new MboSetIterator(this.getMboValue().getMbo().getThisMboSet());
		for (MboRemote catalog = catalogItr.moveFirst(); catalog != null; catalog = catalogItr.moveNext()) {
			// Unlike the attribute checks, rows marked for deletion are still compared here.
			if (!this.getMboValue().getMbo().equals(catalog)) {
				if (this.getMboValue().getMbo().getString("PARENT").equalsIgnoreCase(catalog.getString("PARENT")) && 
					this.getMboValue().getString().equalsIgnoreCase(catalog.getString("PREFIX"))) {
					throw new MXApplicationException("informer", "duplicateName",new String[]{"subcatalog",this.getMboValue().getString()});
				}
			}
		}
	}

}
