/*
 * Backs a table of failed command records with actions to resubmit, delete, reload and turn a
 * record into a service request. createincident asks for confirmation, builds a ticket from the
 * error's command, device, detail and XML fields, writes the ticket id back onto the error and
 * saves. retryselected and resubmit pass records to CommandResubmissionUtil. retryselected
 * requires the application record to be saved before it runs and saves it afterwards. cancelDialog
 * rolls back edits to the XML field before the dialog closes.
 */
package com.vallezo.maximo.webclient.beans.notifyadm;

import com.vallezo.maximo.notify.commands.CommandResubmissionUtil;
import com.vallezo.maximo.notify.util.NotifyConstants;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class ManageErrorsDataBean extends DataBean {
	@Override
	public int cancelDialog() throws MXException, RemoteException {
		// restore the XML to its initial value
		MboValue mv = ((Mbo) getMbo()).getMboValue("XML");
		// The initial value goes back through the bean so the field shows it, and
		// setModified(false) clears the changed flag that this setValue raises.
		setValue("XML", mv.getInitialValue().asString());
		getMbo().setModified(false);

		return super.cancelDialog();
	}

	public int createincident() throws MXException, RemoteException {
		if (getMbo() != null) {
			UserInfo userInfo = getMbo().getUserInfo();
			// Non-interactive sessions skip the question and create the ticket straight away.
			if (userInfo.isInteractive()) {
				// NULL means no answer is recorded yet for this key. Throwing the exception asks
				// the confirmsrcreate question, and the answer is read here when the method runs
				// again.
				int userInput = MXApplicationYesNoCancelException.getUserInput("informer.createincident()", //$NON-NLS-1$
						MXServer.getMXServer(), userInfo);
				switch (userInput) {
				case MXApplicationYesNoCancelException.NULL:
					throw new MXApplicationYesNoCancelException("informer.createincident()", "informer", //$NON-NLS-1$ //$NON-NLS-2$
							"confirmsrcreate"); //$NON-NLS-1$
				case MXApplicationYesNoCancelException.CANCEL:
					return 1;
				case MXApplicationYesNoCancelException.NO:
					return 1;
				// Only an answer other than cancel or no falls through to ticket creation.
				default:
					break;
				}
			}

			// The ticket object comes from the informer.createsrtype property, with SR used only
			// when the property is absent.
			String type = MXServer.getMXServer().getProperty("informer.createsrtype") != null ? //$NON-NLS-1$
					MXServer.getMXServer().getProperty("informer.createsrtype") //$NON-NLS-1$
					: "SR"; //$NON-NLS-1$

			// The relationship is built at run time against the chosen object with the where
			// clause 1=1, and add() on it creates the new ticket.
			MboSetRemote incidentSet = getMbo().getMboSet("$sr", type, "1=1"); //$NON-NLS-1$ //$NON-NLS-2$

			MboRemote incident = incidentSet.add();

			int length = incidentSet.getMboSetInfo().getMboValueInfo("DESCRIPTION").getLength(); //$NON-NLS-1$
			String subject = "Error executing command " + getMbo().getString("COMMANDNAME") + " on device " + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					getMbo().getString("DEVICENAME") + "; Serial Number " + getMbo().getString("DEVICESERIALNUM"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// Cuts the subject to the DESCRIPTION column length. With a length of 100, a
			// 130-character subject keeps its first 100 characters.
			if (subject.length() > length) {
				subject = subject.substring(0, length);
			}

			incident.setValue("DESCRIPTION", subject); //$NON-NLS-1$
			incident.setValue("DESCRIPTION_LONGDESCRIPTION", "Error:\n" + getMbo().getString("DETAIL") + "\n\nXML:\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ getMbo().getString("XML")); //$NON-NLS-1$
			incident.setValue("AFFECTEDPERSON", getMbo().getString("PERSON.PERSONID")); //$NON-NLS-1$ //$NON-NLS-2$
			incident.setValue("SOURCE", "INFORMER"); //$NON-NLS-1$ //$NON-NLS-2$
			incident.setValue("REPORTEDBYID", incident.getUserInfo().getPersonId()); //$NON-NLS-1$
			// The ticket was added through a relationship of this record, so saving this set on
			// the next step also commits the new ticket together with its id.
			getMbo().setValue("TICKETID", incident.getString("TICKETID")); //$NON-NLS-1$ //$NON-NLS-2$

			getMboSet().save();

			String[] param = { incident.getString("TICKETID") }; //$NON-NLS-1$
			// reloadTable re-reads the rows so the stored ticket id shows in the table.
			creatingEvent.getWebClientSession().showMessageBox(creatingEvent, "informer", "srcreated", param); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			reloadTable();
		}
		return 1;
	}

	/**
	 * Only marks the selected rows for deletion and does not save. refreshTable runs in every
	 * case, including for an empty set.
	 */
	public int deleteselected() throws MXException, RemoteException {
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
				creatingEvent.getWebClientSession().showMessageBox(creatingEvent, "informer", //$NON-NLS-1$
						"noErrorSelectedforDelete", null); //$NON-NLS-1$
			}
		}
		refreshTable();
		return 1;
	}

	public int retryselected() throws MXException, RemoteException {
		// Unsaved changes block the retry, since the save after resubmission would otherwise
		// commit them as well.
		if (app.getAppBean().toBeSaved()) {
			creatingEvent.getWebClientSession().showMessageBox("informer", "mustSaveProfileBeforeUse", null); //$NON-NLS-1$ //$NON-NLS-2$
			return 1;
		}

		Vector<MboRemote> selection = getSelection();
		if (selection.isEmpty()) {
			creatingEvent.getWebClientSession().showMessageBox("informer", "noErrorSelectedforRetry", null); //$NON-NLS-1$ //$NON-NLS-2$
			return 1;
		}

		boolean errors = false;
		// An MXException for one record is logged and the loop moves on to the next record. A
		// RemoteException is logged and ends the method before the save.
		for (MboRemote mbo : selection) {
			try {
				CommandResubmissionUtil.resubmitCommandInError(mbo);
			} catch (MXException e) {
				NotifyConstants.INFORMER_COMMAND_LOGGER.info(e);
				errors = true;
			} catch (RemoteException e) {
				NotifyConstants.INFORMER_COMMAND_LOGGER.info(e);
				throw e;
			}
		}
		// Saves even when some retries failed, so the successful ones are kept.
		app.getAppBean().save();

		if (errors) {
			creatingEvent.getWebClientSession().showMessageBox("informer", "errorsDuringRetry", null); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return 1;
	}

	/**
	 * reset() drops the cached rows so the table queries again.
	 */
	public int refresh() throws MXException, RemoteException {
		// Refresh the dataset
		getMboSet().reset();
		refreshTable();
		return 1;
	}

	/**
	 * Resubmits the current record. On success it shows a message and sends a dialogok event for
	 * the current page, returning that event's result. Failures are logged and rethrown.
	 */
	public int resubmit() throws MXException, RemoteException {
		try {
			CommandResubmissionUtil.resubmitCommandInError(getMbo());
			clientSession.showMessageBox("informer", "resubmissionSuccess", null); //$NON-NLS-1$ //$NON-NLS-2$
			return WebClientRuntime.sendEvent(new WebClientEvent("dialogok", app.getCurrentPageId(), //$NON-NLS-1$
					null, clientSession));
		} catch (MXException e) {
			NotifyConstants.INFORMER_COMMAND_LOGGER.info(e);
			throw e;
		} catch (RemoteException e) {
			NotifyConstants.INFORMER_COMMAND_LOGGER.info(e);
			throw e;
		}
	}
}
