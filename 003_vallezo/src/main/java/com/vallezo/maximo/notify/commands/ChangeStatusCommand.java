/*
 * Changes the status of the record a notification points to, working as the notification's user,
 * and exposes the statuses that record may move to. setNotifyMbo must run first: it stores the
 * notification, takes its id and fills the status list from the record's valid statuses, which
 * JAXB writes under a statuses element. execute reads the record id, object name and user from the
 * notification, then changes the status using the server date and the memo, and saves.
 */
package com.vallezo.maximo.notify.commands;

import com.vallezo.maximo.notify.UserNotification;
import com.vallezo.maximo.notify.util.NotifyFault;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.util.MXServerFactory;

import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMboRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

@XmlRootElement (name = "command", namespace = "http://www.vallezo.com/maximo/notify")
public class ChangeStatusCommand extends BasicCommand {

	private String status=null, memo=null;
	private long notificationId = -1l; 
	// Hides the inherited mbo field; only this one is set by the override of setNotifyMbo, so
	// execute reads it.
	private UserNotification mbo = null;
	private List<StatusDO> availableStatuses = new LinkedList<StatusDO>();
	private static final String NAME = "CHANGESTATUS";
	
	@Override
	public String execute() throws NotifyFault{
		MboSetRemote mboSet = null;
		try{
			// With no notification set, execute changes nothing and returns null, the same result
			// as the success path.
			if(mbo != null){
				long id = mbo.getLong("RECORDID");
				String objectName = mbo.getString("OBJECTNAME"), userId = mbo.getString("USERID");
				if(objectName == null) throw new MXApplicationException("informer", "statusChangeMissingObject");
				if(userId == null) throw new MXApplicationException("informer", "statusChangeMissingUser");
	
				// Opening the set with the notification user's info makes the status change and
				// the save run under that user.
				mboSet = MXServerFactory.getMXServer().getMboSet(objectName, NotifyUtil.getLocalUserInfo(userId)); 
				MboRemote obj = mboSet.getMboForUniqueId(id);
				// A missing record and a record without status handling both raise the same
				// statusChangeMissingMbo error.
				if(obj == null || !(obj instanceof StatefulMboRemote)){
					throw new MXApplicationException("informer", "statusChangeMissingMbo");
				}else{
					((StatefulMboRemote)obj).changeStatus(status, MXServer.getMXServer().getDate(), memo);
					mboSet.save();
				}
			}
		}catch(NotifyFault nf){
			throw nf;
		}catch(MXException mxe){
			throw new NotifyFault(mxe);
		}catch(RemoteException re){
			throw new NotifyFault(re);
		}finally{
			CommandUtilities.close(mboSet);
		}
		return null;
	}
	
	@Override
    public String getName() {
        return NAME;
    }
	@SuppressWarnings("unused")
	private void setName(String name){}
	
	@XmlElement(name = "changeToStatus", namespace = "http://www.vallezo.com/maximo/notify")
	public String getChangeToStatus(){
		return status;
	}
	public void setChangeToStatus(String status){
		this.status = status;
	}
	
	@XmlElement(name = "memo", namespace = "http://www.vallezo.com/maximo/notify")
	public String getMemo(){
		return memo;
	}
	public void setMemo(String memo){
		this.memo = memo;
	}
	
	@XmlElement(name = "notificationid", namespace = "http://www.vallezo.com/maximo/notify")
	public long getNotificationId(){
		return notificationId;
	}
	public void setNotificationId(long notificationId){
		this.notificationId = notificationId;
	}
	
	@Override
	public void setNotifyMbo(UserNotification mbo) throws MXException,
			RemoteException {
		this.mbo = mbo;
		// The id is set before the statuses are built because setAvailableStatuses skips the work
		// while the id is still -1.
		notificationId = mbo.getUniqueIDValue();
		setAvailableStatuses();
	}
	
	public void setAvailableStatuses(List<StatusDO> statuses){
		this.availableStatuses = statuses;
	}
	
	@XmlElementWrapper(name = "statuses", namespace = "http://www.vallezo.com/maximo/notify")
	@XmlElement(name="status", namespace = "http://www.vallezo.com/maximo/notify")
	public List<StatusDO> getAvailableStatuses(){
		return availableStatuses;
	}
	
	
	@Override
	public String getSchemaPath() {
		return "/resources/schemas/changestatus.xsd";
	}
	
	private void setAvailableStatuses() throws RemoteException, MXException{
		if(mbo != null && notificationId != -1){
			availableStatuses = new LinkedList<StatusDO>();
			MboRemote obj = mbo.getMainObject();
			if(obj != null && obj instanceof StatefulMboRemote){
				MboRemote status = null;
				MboSetRemote statusList = ((StatefulMboRemote)obj).getValidStatusList();
				// getMbo returns null past the last row, which ends the loop. With three valid
				// statuses, i goes 0, 1 and 2 to add them, and 3 to stop.
				for(int i=0; (status=statusList.getMbo(i++)) != null;){
				 	availableStatuses.add(new StatusDO(status.getString("VALUE"), status.getString("DESCRIPTION")));
				}
			}
		}
	}
	
	@Override
	public String getVersion() {
		return "1.0.0";
	}
}
