package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.security.SessionInfo;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.util.PropUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Implements the DeviceSet which as of now is really just a way get or add
 * device records, without requiring user intervention.  For a mobile device
 * to create and send notifications, at this point there is a requirement
 * to have a device record, but the device name and serial number are all
 * that is needed in practice as far as there being a business rule to save
 * data, the end goal being to not burden the end user with setup requirements
 * to be good to go.
 *
 */

public class DeviceSet extends MboSet implements DeviceSetRemote {

	private static final long serialVersionUID = 6726457891832566298L;

	/**
	 * @param ms
	 * @throws RemoteException
	 */
	public DeviceSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}
	
	/**
	 * Override to register our DeviceLicenseTransactable.
	 */
	public void saveMbos()
           throws MXException, RemoteException  {
		// Registered on the transaction before the records are saved, so the license check runs as
		// part of the same save.
		getMXTransaction().add(new DeviceLicenseTransactable(this));
		super.saveMbos();
	}
	
	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new Device(ms);
	}

	@Override
	public long addDevice(SessionInfo session) 
			throws RemoteException, MXException {
		// This replaces any where clause already on this set. Serial numbers are matched exactly.
		SqlFormat sqlf = new SqlFormat("serialnum = :1");
		sqlf.setObject(1, "ISDEVICE", "SERIALNUM", session.getDeviceSerialNumber());
		this.setWhere(sqlf.format());
		this.reset();
		// if we don't have a match, create the device and return the ID
		MboRemote device = null;
		// A new record is only added to this set here, not saved; the caller has to save the set
		// for it to persist.
		if (this.isEmpty()) {
			device = this.add();
			device.setValue("SERIALNUM", session.getDeviceSerialNumber());
		} else {
			// else return the ID of the device that matches the serial num
			device = this.getMbo(0);
			if (!device.getBoolean("ACTIVE")) {
				device.setValue("ACTIVE", true);
			}
		}
		
		// Name and OS are overwritten on every call, for new and existing devices alike.
		device.setValue("NAME", session.getDeviceName());
		device.setValue("OS",session.getDeviceOS());
		
		return device.getUniqueIDValue();
	}

	/**
	 * Attempts to find the device based on a given device serial number.
	 * 
	 * If a device does not exist for the serial number, then based on the
	 * value of the property <code>informer.update.serialnum.off</code>, 
	 * if the serial number is missing or different, update it.
	 * 
	 * @param deviceSerialNumber a device serial number to find the one unique
	 * device by.
	 * @param deviceName a device name that may match exactly one device.
	 * @param lastUserId the last user ID that might match the device if the
	 * device name matches more than one device.
	 * @return the device for the specified identifiers.
	 */
	public MboRemote getDeviceForIdentifiers(
			final String deviceSerialNumber, 
			final String deviceName, 
			final String lastUserId)
					throws RemoteException, MXException {
		//First try looking up a device based on the serial number. If there is
		//an exact match, then use that device.
		
		long deviceUniqueId = -1l;
		
		// A separate set is used so that this set's where clause is left alone until the final
		// lookup; it is closed in the finally block.
		MboSetRemote searchMboSet = null;
		try {
			searchMboSet = MXServer.getMXServer().
					getMboSet("ISDEVICE", this.getUserInfo());
			SqlFormat sqlf = new SqlFormat("serialnum = :1");
			sqlf.setObject(1, "ISDEVICE", "SERIALNUM", deviceSerialNumber);
			searchMboSet.setWhere(sqlf.format());
			// Active devices sort first, then the lowest deviceid, so with duplicate serial
			// numbers the oldest active device wins.
			searchMboSet.setOrderBy("active desc, deviceid asc");
			searchMboSet.reset();
			
			//The serial number represents a unique device ID.  However, lets say
			//this is the first time the device has gone through the registration
			//process.  At this point the serial number does not match the ISDEVICE
			//record it will try to match.  In that case, if there is no match to this
			//point, we want to try matching the device name, so at least as to not
			//create a new device record, until circumstances suggest we should do
			//that.  Share the search results with the next bit of logic.
			
			if (!searchMboSet.isEmpty()) {
				//There was an exact match on serial number.
				if(NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
					int matchingCount = searchMboSet.count();
					NotifyConstants.INFORMER_LOGGER.debug("Found " + matchingCount + " device(s) for serial number " + deviceSerialNumber);
				}
				// Any serial number match is returned without the name or last user being checked.
				deviceUniqueId = searchMboSet.getMbo(0).getUniqueIDValue();
			} else {
				if(NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
					NotifyConstants.INFORMER_LOGGER.debug("No devices found for serial number " + 
							deviceSerialNumber + " checking if updating serial numbers is enabled.");
				}
				//Check if we are allowed to make serial number changes.  If not, just return no
				//match.
				if (!PropUtils.getBooleanMaxProp("informer.update.serialnum.off", true)) {
					if(NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
						NotifyConstants.INFORMER_LOGGER.debug("No devices found for serial number " + deviceSerialNumber +
								". Attempting to find based on device name " + 
								deviceName + " and last user " + lastUserId);
					}
					// Candidates are kept by ID in two lists because the loop below removes each
					// row from the set.
					ArrayList<Long> activeCandidateDeviceUniqueIds = new ArrayList<>(), 
							inactiveCandidateDeviceUniqueIds = new ArrayList<>();
					//the first criterion to meet is the device name needs to match
					sqlf = new SqlFormat("name = :1");
					sqlf.setObject(1, "ISDEVICE", "NAME", deviceName);
					searchMboSet.setWhere(sqlf.format());
					searchMboSet.reset();
					if (!searchMboSet.isEmpty()) {
						if(NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
							int matchingCount = searchMboSet.count();
							NotifyConstants.INFORMER_LOGGER.debug("Found " + matchingCount + " device(s) with device name " + deviceName);
						}
						MboRemote searchDeviceMbo = null;
						// Each pass removes row 0, so every row is visited once and the loop ends
						// when getMbo(0) returns null.
						while ((searchDeviceMbo = searchMboSet.getMbo(0)) != null) {
							// lastUserId must not be null here. The comparison ignores case, and a
							// device with no DEVICEUSER.USERID never matches.
							if (lastUserId.equalsIgnoreCase(searchDeviceMbo.getString("DEVICEUSER.USERID"))) {
								long searchDeviceUniqueIdValue = searchDeviceMbo.getUniqueIDValue();
								//No serial number and device name match, lets see if we have a unique
								//ID or not.  Active is good.
								if (searchDeviceMbo.getBoolean("ACTIVE")) {
									activeCandidateDeviceUniqueIds.add(searchDeviceUniqueIdValue);
									if(NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
										NotifyConstants.INFORMER_LOGGER.debug("ACTIVE device with id " + searchDeviceUniqueIdValue + 
												" matches device name " + deviceName + " and last user " + lastUserId);
									}
								} else {
									//Inactive is iffy.  But still and option.
									inactiveCandidateDeviceUniqueIds.add(searchDeviceUniqueIdValue);
									if(NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
										NotifyConstants.INFORMER_LOGGER.debug("INACTIVE device with id " + searchDeviceUniqueIdValue + 
												" matches device name " + deviceName + " and last user " + lastUserId);
									}
								}
							}
							//Remove this Mbo since we put it in one of the lists if there was a match.
							searchMboSet.remove(0);
						}
						//Reset in case we moved all the way through the results above, but don't remove.
						searchMboSet.reset();
						//What did we find?
						if (activeCandidateDeviceUniqueIds.size() > 0) {
							//No serial number match, but we have an exact match on device name and
							//last user, active device with a single match is our next best option.
							if (activeCandidateDeviceUniqueIds.size() == 1) {
								// Only a single active candidate is taken. When there are two or
								// more active ones, the inactive list is not used: 2 active and 1
								// inactive gives no match.
								deviceUniqueId = activeCandidateDeviceUniqueIds.get(0).longValue();
								if(NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
									NotifyConstants.INFORMER_LOGGER.debug("There is one ACTIVE device for device name " +
											deviceName + " and last user " + lastUserId);
								}
							} else if(NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
								NotifyConstants.INFORMER_LOGGER.debug(activeCandidateDeviceUniqueIds.size() +
										" ACTIVE devices were found for device name " +
										deviceName + " and last user " + lastUserId + "." +
										"  Unable to determine a unique existing device to match.");
							}
						} else if (inactiveCandidateDeviceUniqueIds.size() > 0) {
							//No serial number match, but we have an exact match on device name and
							//last user, inactive device with a single match is our next best option.
							if (inactiveCandidateDeviceUniqueIds.size() == 1) {
								// The inactive list is used only when no active candidate exists.
								// Again, exactly one is required.
								deviceUniqueId = inactiveCandidateDeviceUniqueIds.get(0).longValue();
								if(NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
									NotifyConstants.INFORMER_LOGGER.debug("There is one INACTIVE device for device name " +
											deviceName + " and last user " + lastUserId);
								}
							} else if(NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
								NotifyConstants.INFORMER_LOGGER.debug("0 active and " + 
										inactiveCandidateDeviceUniqueIds.size() +
										" INACTIVE devices were found for device name " +
										deviceName + " and last user " + lastUserId + "." +
										"  Unable to determine a unique existing device to match.");
							}
						} else {
							if(NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
								NotifyConstants.INFORMER_LOGGER.debug("No devices were found for device name " +
										deviceName + " and last user " + lastUserId);
							}
						}
						
						// deviceUniqueId is still -1 unless exactly one candidate was chosen
						// above.
						if (deviceUniqueId >= 0) {
							searchMboSet.reset();
							// The rows were removed in the loop, so the device is fetched again by
							// ID under the name where clause. It may be null if the record no
							// longer matches.
							MboRemote device = searchMboSet.getMboForUniqueId(deviceUniqueId);
							if (device != null) {
								String previousSerialNumber = device.getString("SERIALNUM");
								// Storing the new serial number lets the next call for this device
								// match by serial number directly.
								device.setValue("SERIALNUM", deviceSerialNumber);
								if(NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
									NotifyConstants.INFORMER_LOGGER.debug("Updated serial number from " + 
											previousSerialNumber + " to " + deviceSerialNumber +
											" for device with id " + deviceUniqueId);
								}
								// This set came from MXServer and not from this set, so the serial
								// number change is saved here on its own and does not wait for the
								// caller's save.
								searchMboSet.save(MboConstants.NOACCESSCHECK);
								searchMboSet.reset();
							}
						}//found new active unique device to update
					}//found device name match
				}//updating serial numbers is allowed
			}//no case sensitive exact match on serial number
		} finally {
			NotifyUtil.close(searchMboSet);
		}
		
		// -1 marks "no device found" throughout this method.
		if (deviceUniqueId != -1) {
			if(NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
				NotifyConstants.INFORMER_LOGGER.debug("Returning device with id " + deviceUniqueId + 
					" for serial number " + deviceSerialNumber + 
					", device name " + deviceName + 
					", last user " + lastUserId);
			}
		} else if(NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
			NotifyConstants.INFORMER_LOGGER.debug("No unique device was found for serial number " + deviceSerialNumber +
					", device name " + deviceName + 
					", last user " + lastUserId);
		}
		//Reset because we call getMboForUniqueId, which requires a reset.
		this.reset();
		// When nothing matched, -1 is the ID that gets looked up.
		return this.getMboForUniqueId(deviceUniqueId);
	}
}
