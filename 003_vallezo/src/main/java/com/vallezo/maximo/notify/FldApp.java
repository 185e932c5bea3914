/*
 * Domain adapter for an application field. The constructor limits the MAXAPPS relationship, and
 * the lookup list, to what the current License allows. action then rebuilds the owning record's
 * NOTIFYOBJECT rows around the chosen application's main object. When the value has changed it
 * also clears the process and clause names and deletes NOTIFYUSER rows for users without READ
 * access to that application. Clearing the field deletes all NOTIFYOBJECT and NOTIFYUSER rows.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.License;
import com.vallezo.maximo.notify.util.LicenseManager;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.util.MXServerFactory;
import com.vallezo.maximo.util.MboValueFactory;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * Adapter for filtering the <code>MAXAPPS</code> lookup based on the licensed
 * list of applications.
 */
public class FldApp extends MAXTableDomain {

	private static MXLogger logger = NotifyConstants.INFORMER_LOGGER;

	/**
	 * @param mbv
	 */
	public FldApp(MboValue mbv) {
		super(mbv);

		try {
			License l = LicenseManager.INSTANCE.getLicense();
			if (l == null) {
				// With no license the condition 1!=1 never matches, so no application resolves.
				setRelationship("maxapps", "1!=1");
			} else if (l.isForDevelopment()) {
				// A development license accepts any application.
				setRelationship("maxapps", "app = :app");
			} else {
				// Only a non-empty application list narrows the relationship and the lookup list.
				// The text from getApplicationList is placed directly inside an SQL IN clause.
				if (l.getApplications() != null
						&& l.getApplications().size() > 0) {
					setRelationship("maxapps", "app = :app and app in ("
							+ l.getApplicationList() + ")");
					
					setListCriteria("app in ("
							+ l.getApplicationList() + ")");
				} else {
					setRelationship("maxapps", "app = :app");
				}
				
			}

		} catch (RemoteException e) {
			// A failure while reading the license falls back to the same closed relationship as a
			// missing license.
			logger.error(e);
			setRelationship("maxapps", "1!=1");
		} catch (MXException e) {
			logger.error(e);
			setRelationship("maxapps", "1!=1");
		}

		// Maps the chosen MAXAPPS row's app and maintbname onto this record's app and objectname.
		String[] target = { "app", "objectname" };
		String[] source = { "app", "maintbname" };
		this.setKeyMap("maxapps", target, source);
	}

	@Override
	public boolean hasList() 
	{
		return true;
	}
	
	public void action() throws RemoteException, MXException {
		super.action();
		MboSetRemote objectSet = null;

		try {
			// A null value takes the else branch, which clears the dependent rows.
			if (!MboValueFactory.getMboValue(this).isNull()) {

				// get a object name
				MboRemote app = MboValueFactory.getMboValue(this).getMbo()
						.getMboSet("MAXAPPS").getMbo(0);

				// The application's main table is matched to MAXOBJECT.ENTITYNAME, restricted to
				// main objects, to get the object name.
				String tbname = app.getString("MAINTBNAME");
				objectSet = MXServerFactory.getMXServer().getMboSet(
						"MAXOBJECT", this.getMboValue().getMbo().getUserInfo());
				SqlFormat objectSqlf = new SqlFormat("entityname = :1 and mainobject = 1");
				objectSqlf.setObject(1, "MAXOBJECT", "ENTITYNAME", tbname);
				objectSet.setWhere(objectSqlf.format());

				// A missing main object stops the change with mainObjectNotFount before any
				// NOTIFYOBJECT rows are touched.
				if (objectSet.isEmpty()) {
					String[] args = new String[] { this.getMboValue()
							.getString() };
					throw new MXApplicationException("informer",
							"mainObjectNotFount", args);
				}

				// If several MAXOBJECT rows match, the first one is used.
				final String objectName = objectSet.getMbo(0).getString(
						"OBJECTNAME");

					// delete all notify objects and add main one
					MboSetRemote notifyObjectSet = this.getMboValue().getMbo()
							.getMboSet("NOTIFYOBJECT");
					// The old rows are deleted and removed from the set, so the new ISMAIN row is
					// the only row left in it.
					if (!notifyObjectSet.isEmpty())
						notifyObjectSet.deleteAndRemoveAll(MboConstants.NOVALIDATION_AND_NOACCESSCHECK);

					MboRemote notifyObject = notifyObjectSet.add();
					notifyObject.setValue("ISMAIN", true,
							MboConstants.NOVALIDATION_AND_NOACCESSCHECK);
					notifyObject.setValue("OBJECTNAME", objectName,
							MboConstants.NOVALIDATION_AND_NOACCESSCHECK);

					// find the NOTIFYUSER objects and remove all of which
					// don't have auth for this application.

					// set main object, and clea process/clause name
					// the UI normally doesn't allow these
					// to get out of sync, but the API can, so
					// make sure it's reset
					if (this.getMboValue().isModified()) {
						// This runs only when the value changed, so repeating action on an
						// unchanged value keeps the process name, clause name and users.
						this.getMboValue("PROCESSNAME").setValueNull();
						this.getMboValue("CLAUSENAME").setValueNull();

						// An already loaded NOTIFYUSER set is used first, so its pending edits are
						// the rows that get checked.
						MboSetRemote notifyUserSet = this.getMboValue()
								.getMbo().getInstanciatedMboSet("NOTIFYUSER");
						if (notifyUserSet == null) {
							notifyUserSet = getMboValue().getMbo().getMboSet("NOTIFYUSER");
						}

						MboSetRemote userSet = null;
						try {
							userSet = MXServerFactory.getMXServer().getMboSet(
									"MAXUSER", this.getMboValue().getMbo().getUserInfo());
							for (MboRemote mbo = notifyUserSet.moveFirst(); mbo != null; mbo = notifyUserSet
									.moveNext()) {
								// One MAXUSER set is reused for every user, and its where clause
								// is replaced on each pass.
								userSet.reset();
								// A user is kept only if they belong to a group with READ on the
								// chosen app. For example, a user in no such group leaves userSet
								// empty, and their NOTIFYUSER row is deleted.
								SqlFormat userSqlf = new SqlFormat(":1 in "
										+ "(select userid from groupuser where groupname in "
										+ "(select groupname from APPLICATIONAUTH where app = :2"
										+ " and optionname = 'READ'))");
								userSqlf.setObject(1, "MAXUSER", "USERID", mbo.getString("USERID"));
								userSqlf.setObject(2, "MAXAPPS", "APP", this.getMboValue().getString());
								userSet.setWhere(userSqlf.format());

								if (userSet.isEmpty()) {
									mbo.delete(MboConstants.NOACCESSCHECK);
								}
							}
						} finally {
							// Releases userSet even when the loop throws.
							NotifyUtil.closeAndCleanup(userSet);
						}
					}

			} else {
				// if we have no applicaton, then clear out both
				// sets of NOTIFYOBJECT / NOTIFYUSER

				MboSetRemote notifyObjectSet = this.getMboValue().getMbo()
						.getMboSet("NOTIFYOBJECT");
				// With no application, no notify objects or users are left behind.
				if (!notifyObjectSet.isEmpty())
					notifyObjectSet.deleteAll(MboConstants.NOACCESSCHECK);

				MboSetRemote notifyUserSet = this.getMboValue().getMbo()
						.getMboSet("NOTIFYUSER");
				if (!notifyUserSet.isEmpty())
					notifyUserSet.deleteAll(MboConstants.NOACCESSCHECK);
			}
		} finally {
			// Releases objectSet on every path, including when mainObjectNotFount is thrown.
			NotifyUtil.closeAndCleanup(objectSet);
		}
	}
}
