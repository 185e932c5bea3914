package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.push.PushQueueManager;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.util.StringUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMboRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

@SuppressWarnings({"OverlyLongMethod", "OverlyCoupledClass", "OverlyBroadCatchBlock", "deprecation"})
public class Device extends Mbo implements DeviceRemote {

    private static final long serialVersionUID = 2633148075507511911L;
    /**
     * Instead of parsing the profile list each time, we hold the list in this memory cache
     * and set/get the PROFILES value from this.
     */
    private List<String> cachedProfileList;

	/**
	 * The invokes the parent class's contructor.<br/>
	 * Creates a new instance of Device.
	 * 
	 * @param ms  The MboSet that this object is created in.
	 * @throws RemoteException if anything happens in the network or server.
	 */
	public Device(MboSet ms) throws RemoteException {
		super(ms);
	}

	/* (non-Javadoc)
	 * @see psdi.mbo.Mbo#init()
	 */
    @Override
    public void init() throws MXException {
        // LOGLEVEL defaults to INFO when empty. A RemoteException while setting the default is
        // ignored, so init itself does not fail on it.
        super.init();
        try {
            if (isNull("LOGLEVEL")) {
                // default logging level
                setValue("LOGLEVEL", "INFO");
            }
        } catch (RemoteException e) {
            // Ignore
        }
    }

	/**
	 *  This method is called when an attempt is made to save the object in the database. 
	 */
	@Override
	public void save() throws RemoteException, MXException {
        // Delete path: undelete keeps the row, and the device-delete work is registered with the
        // current transaction rather than run here.
        boolean deviceDeleted = toBeDeleted();
        if (deviceDeleted) {
			// The device record is kept; it is cleaned up instead of deleted.
	    	this.undelete();
			
			// Add the post-commit transaction for the deleted device
			getMXTransaction().add(new DeviceDeleteTransactable(this));
			
			MboRemote owner = getOwner();
			// Under a notify group, only that group's profile is dropped. Other profiles stay, so
			// ACTIVE below can remain true; for example, "|A|B|" deleted from A leaves "|B|".
			if (owner != null && owner.isBasedOn("ISNOTIFY")) {
	    		// If the owner is a Notify group (instead of a user), remove the device from the list of profiles
	    		String profileName = owner.getString("NOTIFYNUM");
	    		profileListRemove(profileName);
			}
			
			// Load the cached profile list if it has not been read yet.
            if (cachedProfileList == null) {
                // Same lazy parse as getProfileList; the pipe delimiter is passed in escaped form.
                if(!isNull("PROFILES")) {
                    cachedProfileList = StringUtils.splitListByDelimiter(this.getString("PROFILES"), "\\|");
                } else {
                    cachedProfileList = new ArrayList<String>(3);
                }
            }
	    	
	    	// The device stays active only while it still belongs to a profile
            setValue("ACTIVE", !cachedProfileList.isEmpty(), NOACCESSCHECK);
	    	// Clear the blocked and wipe flags
            setValue("BLOCKED", false, NOACCESSCHECK);
            // Clearing WIPE and BLOCKED before the checks further down means a deleted device
            // never queues wipe or block pushes.
            setValue("WIPE", false, NOACCESSCHECK);
			
			// Delete the device's sessions
	    	MboSetRemote sessionSet = getMboSet("$issession", "ISSESSION", "deviceid = :deviceid");
    		// Each child set is bound to this device through :deviceid, so only this device's rows
    		// are deleted.
    		sessionSet.deleteAll();
    		
    		// Delete the device's catalog registrations
    		MboSetRemote catalogDeviceSet = getMboSet("$iscatalogdevice", "ISCATALOGDEVICE", "devicekey = :deviceid");
    		catalogDeviceSet.deleteAll();
			
    		// Delete the device's push records
    		MboSetRemote pushDeviceSet = getMboSet("$ispushdevice", "ISPUSHDEVICE", "deviceuid = :deviceid");
    		pushDeviceSet.deleteAll();
    		
    		// Delete the device's log requests
    		MboSetRemote deviceLogSet = getMboSet("$isdevicelog", "ISDEVICELOG", "deviceid = :deviceid");
    		deviceLogSet.deleteAll();
    		
			// Reset and delete the instrument history and device attributes
    		DeleteTransactable.resetDeleteAll(getMboSet("DEVICEINSTRUMENTHISTORY"), 0L);
    		DeleteTransactable.resetDeleteAll(getMboSet("DEVICEATTRIBUTE"), 0L);
    		
    		// Now get the asset that's associated with this device and set it to decommissioned
            MboSetRemote assetSet = null;
    		// ASSETID holds the asset's assetuid. The asset set comes from the server, is saved on
    		// its own and is always closed in finally.
    		try {
        		SqlFormat sqlf = new SqlFormat("assetuid = :1");
        		sqlf.setLong(1, this.getLong("ASSETID"));
        		assetSet = MXServer.getMXServer().getMboSet("ASSET", getUserInfo());
        		assetSet.setWhere(sqlf.format());
        		assetSet.reset();
        		if (!assetSet.isEmpty()) {
        			StatefulMboRemote asset = (StatefulMboRemote) assetSet.getMbo(0);
    				try {
    					// The internal DECOMMISSIONED value is translated to the external status
    					// value used for the asset.
    					String decommissionedStatus = MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("LOCASSETSTATUS", "DECOMMISSIONED", asset);
    					asset.changeStatus(decommissionedStatus, MXServer.getMXServer().getDate(), null);
        				assetSet.save();
    				} catch (Exception e) {
    					NotifyConstants.INFORMER_LOGGER.warn("Error decommissioning deleted device asset: " + e.getMessage(), e);
    				}
        		}
    		}
    		finally {
                NotifyUtil.closeAndCleanup(assetSet);
    		}
    	}
    	
    	// Wipe drops catalog registrations and sessions, then queues a WIPE push per push
    	// registration.
    	if (this.getBoolean("WIPE")) {
    		// Delete all registered applications
    		this.getMboSet("$iscatalogdevice", "ISCATALOGDEVICE", "devicekey = :deviceid").deleteAll();

        	// Drop this device's sessions
        	this.getMboSet("$issession", "ISSESSION", "deviceid = :deviceid").deleteAll();
        	
        	// Get this device's push device uid
        	MboSetRemote pushDeviceSet = this.getMboSet("$ispushdevice", "ISPUSHDEVICE", "deviceuid = :deviceid");
        	if (!pushDeviceSet.isEmpty()) {
        		for (MboRemote pushDevice = pushDeviceSet.moveFirst(); pushDevice != null; pushDevice = pushDeviceSet.moveNext()) {
        			// Only the entries that are associated with this device's profiles get the wipe request.
        			if (this.profileListContains(pushDevice.getString("PUSHREG.NOTIFY.NOTIFYNUM"))) {
            			PushQueueManager.getInstance().addQueuedItem(pushDevice.getUniqueIDValue(), PushQueueManager.PushType.WIPE);
        			}
        		}
        	}
    	}

    	// Block drops sessions and queues BLOCK pushes but, unlike wipe, keeps catalog
    	// registrations.
    	if (this.getBoolean("BLOCKED")) {
			// Drop this device's sessions
    		MboSetRemote sessionSet = this.getMboSet("$issession", "ISSESSION", "deviceid = :deviceid");
    		sessionSet.deleteAll();
			
        	MboSetRemote pushDeviceSet = this.getMboSet("$ispushdevice", "ISPUSHDEVICE", "deviceuid = :deviceid");
        	if (!pushDeviceSet.isEmpty()) {
        		for (MboRemote pushDevice = pushDeviceSet.moveFirst(); pushDevice != null; pushDevice = pushDeviceSet.moveNext()) {
        			// Only the entries that are associated with this device's profiles get the block request.
        			if (this.profileListContains(pushDevice.getString("PUSHREG.NOTIFY.NOTIFYNUM"))) {
            			PushQueueManager.getInstance().addQueuedItem(pushDevice.getUniqueIDValue(), PushQueueManager.PushType.BLOCK);
        			}
        		}
        	}
    	}
    	
    	// A changed log level gets a new date and is marked as not yet fetched by poll.
    	if (this.getMboValue("LOGLEVEL").isModified()) {
    		setValue("LOGLEVELDATE", MXServer.getMXServer().getDate());
    		setValue("LOGFETCHEDBYPOLL", false);
    	}
    	
    	// Create or update the device's asset for tracking, if enabled.
    	String createAsset = MXServer.getMXServer().getProperty("informer.createasset");
    	// Only the exact strings "true" or "1" enable this; the later properties also accept any
    	// case.
    	if (!deviceDeleted && ("true".equals(createAsset) || "1".equals(createAsset))) {
            MboSetRemote assetSet = null;
    		try {
        		String assetLoc = MXServer.getMXServer().getProperty("informer.createasset.loc");
        		// Without a default location no asset is created or updated; only an error is
        		// logged.
        		if (assetLoc != null && assetLoc.trim().length() > 0) {
        			String itemnum = MXServer.getMXServer().getProperty("informer.createasset.item");
        			String status = MXServer.getMXServer().getProperty("informer.createasset.status");
        			String site = MXServer.getMXServer().getProperty("informer.createasset.site");
        			assetSet = MXServer.getMXServer().getMboSet("ASSET", getUserInfo());
        			MboRemote newAsset = null;
        			// No ASSETID means a new asset. If ASSETID is set but no asset has that id,
        			// the null check below creates one instead.
        			if (this.isNull("ASSETID")) {
            			newAsset = assetSet.add();
            			newAsset.generateAutoKey();
	        			if (newAsset.isNull("ASSETNUM")) {
	        				NotifyConstants.INFORMER_LOGGER.error("Unable to create asset for device because an auto generated asset number could not be obtained.");
	        			}
	        			if (site != null && site.trim().length() > 0) {
	        				newAsset.setValue("SITEID", site, NOACCESSCHECK);
	        			}
	            		newAsset.setValue("LOCATION", assetLoc);
	            		if (itemnum != null && itemnum.trim().length() > 0) {
	            			newAsset.setValue("ITEMNUM", itemnum);
	            		}
        			} else {
        				newAsset = assetSet.getMboForUniqueId(getLong("ASSETID"));
        			}
        			
        			if (newAsset == null) {
        				newAsset = assetSet.add();
            			newAsset.generateAutoKey();
	        			if (newAsset.isNull("ASSETNUM")) {
	        				NotifyConstants.INFORMER_LOGGER.error("Unable to create asset for device because an auto generated asset number could not be obtained.");
	        			}
	        			if (site != null && site.trim().length() > 0) {
	        				newAsset.setValue("SITEID", site, NOACCESSCHECK);
	        			}
	            		newAsset.setValue("LOCATION", assetLoc);
	            		if (itemnum != null && itemnum.trim().length() > 0) {
	            			newAsset.setValue("ITEMNUM", itemnum);
	            		}
        			}
        			
					newAsset.setValue("DESCRIPTION", this.getString("NAME"));
					newAsset.setValue("SERIALNUM", this.getString("SERIALNUM"));
					String operatingStatus = MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("LOCASSETSTATUS", "OPERATING", newAsset);
					// A configured status wins; a blank or absent one falls back to the external
					// OPERATING value.
					newAsset.setValue("STATUS", (status != null && !status.trim().isEmpty() ? status : operatingStatus), NOACCESSCHECK);
        			// The asset set is saved and ASSETID written back only inside this owner
        			// branch.
        			if (getOwner() != null) {
	        			// Now add the asset user/custodian
	            		SqlFormat sqlf = null;
	            		// Find the users that have this device registered
	            		sqlf = new SqlFormat("personid in (select personid from maxuser where userid in (select userid from issessionhistory where deviceid = :1))");
	            		// This device's unique id is matched against issessionhistory.deviceid to
	            		// find the people who used the device.
	            		sqlf.setLong(1, this.getUniqueIDValue());
	                    MboSetRemote personSet = this.getMboSet("$person", "PERSON", sqlf.format());
	                    for (MboRemote person = personSet.moveFirst(); person != null; person = personSet.moveNext()) {
	                		// One custodian row, flagged as user, is added per person found who is not yet a custodian.
	                		if (!hasCustodian(newAsset.getMboSet("ASSETUSERCUST"), person.getString("PERSONID"))) {
	                			MboRemote assetCust = newAsset.getMboSet("ASSETUSERCUST").add();
	                			assetCust.setValue("PERSONID", person.getString("PERSONID"));
	                			assetCust.setValue("ISUSER", true);
	                		}
	                    }
	            		assetSet.save();
	            		// Now that it's been saved, we need to get the assetuid so we can update the device record.
	            		this.setValue("ASSETID", newAsset.getUniqueIDValue());
        			}
        		}
        		else {
            		NotifyConstants.INFORMER_LOGGER.error("No default location was specified for automatic asset creation.");
        		}
    		} catch (Throwable t) {
    			NotifyConstants.INFORMER_LOGGER.error("An error occurred while attempting to automatically create an asset.", t);
    		}
    		finally {
                NotifyUtil.closeAndCleanup(assetSet);
    		}
    	}
    	
    	String keephistory = MXServer.getMXServer().getProperty("informer.keepinstrumenthistory");
    	// A history row is added only when the property is 1 or true (any case) and
    	// TIMESTAMPREADING changed. The new row copies its readings from this device.
    	if (("1".equalsIgnoreCase(keephistory) || "true".equalsIgnoreCase(keephistory)) && getMboValue("TIMESTAMPREADING").isModified()) {
			this.getMboSet("DEVICEINSTRUMENTHISTORY").add();
    	}

    	String populateLBSLocation = MXServer.getMXServer().getProperty("informer.lbs.populate");
    	String laborcode = null;
    	String orgid=null;
    	// A device without a linked labor record leaves laborcode null, which skips the location
    	// update.
    	try {
    		laborcode=getString("DEVICEUSER.PERSON.LABOR.LABORCODE");
    		orgid=getString("DEVICEUSER.PERSON.LABOR.ORGID");
    	} catch(Throwable t) {
			// Ignore, the device may not be linked to a labor record
		}
    	if (("1".equalsIgnoreCase(populateLBSLocation) || "true".equalsIgnoreCase(populateLBSLocation)) && laborcode!=null) {
            MboSetRemote maxobjects = null;
            // Make sure LBSLOCATION is in the allowed MAXOBJECTS before trying to create LBSLOCATION
			try {
        		// MAXOBJECT is read with system user info. LBSLOCATION is written only if that
        		// object exists and both keys are non-blank.
        		maxobjects = MXServer.getMXServer().getMboSet("MAXOBJECT",MXServer.getMXServer().getSystemUserInfo());
	    		maxobjects.setWhere("objectname = 'LBSLOCATION'");
	    		maxobjects.reset();
	    		if (!maxobjects.isEmpty() && orgid!=null && !"".equals(orgid.trim()) && laborcode!=null
                        && !"".equals(laborcode.trim())) {
	    			// One LBSLOCATION row per org and labor code: the first match is updated,
	    			// otherwise one is added.
	    			SqlFormat lbsWhere = new SqlFormat("key1 = :1 and key2 = :2");
	    			lbsWhere.setObject(1, "LBSLOCATION", "KEY1", orgid);
	    			lbsWhere.setObject(2, "LBSLOCATION", "KEY2", laborcode);
	    			MboSetRemote lbsSet = getMboSet("$lbslocation", "LBSLOCATION", lbsWhere.format());
	    			MboRemote lbs=null;
	    			if (lbsSet.isEmpty()) {
	    				lbs=lbsSet.add();
	    			} else {
	    				lbs=lbsSet.getMbo(0);
	    			}
	    			lbs.setValue("REFOBJECT","LABOR");
	    			lbs.setValue("KEY1",orgid);
	    			lbs.setValue("KEY2",laborcode);
	    			lbs.setValue("LONGITUDE",getDouble("LONGITUDE"));
	    			lbs.setValue("LATITUDE",getDouble("LATITUDE"));
	    			lbs.setValue("ALTITUDE",getDouble("ALTITUDE"));
	    			// Device HACCURACY and VACCURACY map to LOCATIONACCURACY and ALTITUDEACCURACY.
	    			lbs.setValue("LOCATIONACCURACY",getDouble("HACCURACY"));
	    			lbs.setValue("ALTITUDEACCURACY",getDouble("VACCURACY"));
	    			lbs.setValue("HEADING",getDouble("HEADING"));
	    			lbs.setValue("SPEED",getDouble("SPEED"));
	    			lbs.setValue("LASTUPDATE",getDate("TIMESTAMPREADING"));
	    		}
			} finally {
                NotifyUtil.closeAndCleanup(maxobjects);
			}
    	}
    	
    	// Runs last so the values set above are saved with the device.
    	super.save();
	}

    /**
     * Gets the list of profiles that this device is associated with.<br/>
     * The value will be pulled from the cached list.  The cached list is
     * only updated whenever the PROFILES value is changed and written.
     * 
     * @return  The cached profile list or if not available then the PROFILES
     *          value is read and parsed into a list.
     * @throws RemoteException  If there is a RMI problem.
     */
    @NotNull
    public List<String> getProfileList() throws RemoteException, MXException {
        // Returns the live cached list. Changing it in place does not update PROFILES until
        // writeProfileList or setProfileList runs.
        if (cachedProfileList == null) {
            if(!isNull("PROFILES")) {
                cachedProfileList = StringUtils.splitListByDelimiter(this.getString("PROFILES"), "\\|");
            } else {
                cachedProfileList = new ArrayList<String>(3);
            }
        }
        return cachedProfileList;
    }

    /**
     * Updates the value of PROFILES from the passed in list and caches that list.
     * The list will be sorted and concatenated with a leading and ending pipe.
     * 
     * @throws RemoteException  If there is a RMI problem.
     */
    private void setProfileList(@NotNull List<String> profiles) throws RemoteException, MXException {
        // An empty list stores null, not an empty string. Non-empty lists are stored sorted
        // between pipes, for example [B, A] becomes "|A|B|".
        if (profiles.isEmpty()) {
            setValueNull("PROFILES");
        } else {
            setValue("PROFILES", StringUtils.sortedConcat(profiles, "|", "|", "|"));
        }
        // From add and remove this is the same list instance already cached.
        cachedProfileList = profiles;
    }

    private static boolean hasCustodian(MboSetRemote custSet, String personId) throws RemoteException, MXException {
        for (MboRemote cust = custSet.moveFirst(); cust != null; cust = custSet.moveNext()) {
            if (personId.equals(cust.getString("PERSONID"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the current cached profile list to the PROFILES attribute as pipe concatenated value.
     */
    public void writeProfileList() throws RemoteException, MXException {
        // Writes in-place changes of the cached list back to PROFILES.
        setProfileList(getProfileList());
    }

    /**
	 * Queries the device's profile list to see if the passed in profile name is present.
	 *
	 * @param profileName  The name of the profile to look for.
	 * @return  Returns true if the profile was found, false otherwise.
	 * @throws RemoteException  If there is a RMI problem.
	 */
	@Override
	public boolean profileListContains(@NotNull String profileName) throws RemoteException, MXException {
        if(cachedProfileList == null) {
            if(!isNull("PROFILES")) {
                cachedProfileList = StringUtils.splitListByDelimiter(this.getString("PROFILES"), "\\|");
            } else {
                cachedProfileList = new ArrayList<String>(3);
            }
        }
        // Exact, case-sensitive match on the profile name.
        return cachedProfileList.contains(profileName);
	}

    /**
	 * Adds the passed in profile name to the list of profiles and updates the PROFILES
	 * attribute which effectively makes that profile's applications available to this device.
	 * 
	 * @param profileName  The name of the profile to add.
     * @return  Returns true if the profile was added, false otherwise.
	 * @throws RemoteException  If there is a RMI problem.
	 */
    @Override
    public boolean profileListAdd(@NotNull String profileName) throws RemoteException, MXException {
		List<String> profiles = this.getProfileList();
		// A duplicate is not added, and PROFILES is left untouched.
		if (!profiles.contains(profileName)) {
			profiles.add(profileName);
			this.setProfileList(profiles);
            return true;
		}
        return false;
	}
	
    /**
	 * Removes the passed in profile name from the list of profiles and updates the PROFILES
	 * attribute which effectively removes that profile's applications from this device.
	 * 
	 * @param profileName  The name of the profile to remove.
     * @return  Returns true if the profile was removed, false otherwise.
	 * @throws RemoteException  If there is a RMI problem.
	 */
    @Override
    public boolean profileListRemove(@NotNull String profileName) throws RemoteException, MXException {
		List<String> profiles = this.getProfileList();
        // Removes only the first occurrence; PROFILES is rewritten only if something was removed.
        if (profiles.remove(profileName)) {
			this.setProfileList(profiles);
            return true;
		}
        return false;
	}
}
