/*
 * Backs the screenshot table under a profile. initialize filters it through a QBE on PROFILES,
 * using the NOTIFYNUM two owners up. Deleting selected or all rows saves at once, showsc opens a
 * download URL for one screenshot, and toggledeleterow marks the application record as changed
 * before the row is toggled.
 */
package com.vallezo.maximo.webclient.beans.notifyadm;

import com.vallezo.maximo.notify.util.NotifyConstants;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class ScreenshotDataBean extends DataBean {
	@Override
	protected void initialize() throws MXException, RemoteException {
		super.initialize();

		// Pre-filter the table
		getMboSet().setQbe("PROFILES", getMboSet().getOwner().getOwner().getString("NOTIFYNUM")); //$NON-NLS-1$ //$NON-NLS-2$
		refresh();
	}

	public int deleteselected() throws RemoteException, MXException {
		MboSetRemote set = getMboSet();
		if (set != null && !set.isEmpty()) {
			if (this.getSelection().size() > 0) {
				// delete each selected record
				for (MboRemote mbo = set.moveFirst(); mbo != null; mbo = set.moveNext()) {
					if (mbo.isSelected()) {
						mbo.delete();
					}
				}
			} else {
				creatingEvent.getWebClientSession().showMessageBox(creatingEvent, "informer", "noSCSelectedforDelete", //$NON-NLS-1$ //$NON-NLS-2$
						null);
			}
		}
		// Selected deletions are committed here and not left for the application save.
		set.save();
		reloadTable();

		return 1;
	}

	public int deleteall() throws RemoteException, MXException {
		MboSetRemote set = getMboSet();
		if (set != null && !set.isEmpty()) {
			// deleteAll marks every row in the set, and save commits the deletion.
			set.deleteAll();
			set.save();
		}
		reloadTable();

		return 1;
	}

	public int showsc() throws RemoteException, MXException {
		String exportUrl = clientSession.getContextPath();
		// With context /maximo, device CAM1 and id 42, the URL is
		// /maximo/notifyexport/screenshot/CAM1.jpg?id=42.
		exportUrl += "/notifyexport/screenshot/" + getMbo().getString("DEVICE.NAME") + ".jpg?id=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ getMbo().getUniqueIDValue();
		app.openURL(exportUrl, true, "_download", null); //$NON-NLS-1$

		return 1;
	}

	public int refresh() throws RemoteException, MXException {
		// Refresh the dataset
		getMboSet().reset();
		refreshTable();

		return 1;
	}

	@Override
	public int toggledeleterow() throws MXException {
		try {
			// mark the app's record as modified so the deletion can be saved
			app.getAppBean().getMbo().setModified(true);
		} catch (RemoteException e) {
			// The RemoteException is only logged, so the row toggle still goes ahead.
			NotifyConstants.INFORMER_LOGGER.error(e);
		}
		return super.toggledeleterow();
	}

}
