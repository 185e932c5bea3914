package com.vallezo.maximo.webclient.beans.notifyadm;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.MultiselectDataBean;

public class SelectGroupsDataBean extends MultiselectDataBean {
	@Override
	public void initialize() throws RemoteException, MXException {
		super.initialize();
		// The dialog cannot open while the profile has unsaved changes.
		if (clientSession.getCurrentApp().getDataBean().toBeSaved())
			throw new MXApplicationException("informer", "mustSaveProfileBeforeUse"); //$NON-NLS-1$ //$NON-NLS-2$

		// get access to the owner profile
		MboRemote mbo = clientSession.getCurrentApp().getAppBean().getMbo();

		String where = null;
		// When the profile has no APP, the "1!=1" clause shows no groups at all.
		if (mbo.isNull("APP")) //$NON-NLS-1$
			where = "1!=1"; //$NON-NLS-1$
		else {
			// restrict selection to the groups applicable to the selected APP
			SqlFormat sqlf = new SqlFormat("groupname in (select " + //$NON-NLS-1$
					"groupname from applicationauth " + //$NON-NLS-1$
					"where optionname = 'READ' and app = :1)\t" //$NON-NLS-1$
			);

			// APP is bound as a parameter. Only groups holding READ on the profile's APP are
			// listed.
			sqlf.setObject(1, "APPLICATIONAUTH", "APP", mbo.getString("APP")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			where = sqlf.format();
		}
		getMboSet().setWhere(where);
	}
}
