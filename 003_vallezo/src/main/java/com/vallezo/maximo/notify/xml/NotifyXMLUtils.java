/*
 * Converts Maximo notification data to and from XML with JAXB, and gzip-compresses and hashes the
 * resulting text. Notification content is built by getNotificationContent, which looks up the
 * cached notification configuration and calls addAttributes. addAttributes walks that
 * configuration recursively over each record and its related records. The XML builders wrap that
 * content, or other pre-built objects, in JAXB types and serialize them through
 * InformerObjectSerializer policies. Each JAXB failure is rethrown as an "informer"/"jaxberror"
 * Maximo exception. Per-thread MD5 and number-format instances are reused across calls, so every
 * thread gets its own formatting and hashing state.
 */
package com.vallezo.maximo.notify.xml;

import com.vallezo.maximo.notify.NotificationEventListenerManager;
import com.vallezo.maximo.notify.NotifyCommandRemote;
import com.vallezo.maximo.notify.NotifyEvent;
import com.vallezo.maximo.notify.NotifyEventComparator;
import com.vallezo.maximo.notify.UserNotification;
import com.vallezo.maximo.notify.commands.Command;
import com.vallezo.maximo.notify.err.InformerException;
import com.vallezo.maximo.notify.err.NoSuchRecordException;
import com.vallezo.maximo.notify.util.CachedNotifyAttribute;
import com.vallezo.maximo.notify.util.CachedNotifyObject;
import com.vallezo.maximo.notify.util.ISO8601Formatter;
import com.vallezo.maximo.notify.util.InformerObjectSerializer;
import com.vallezo.maximo.notify.util.InformerProp;
import com.vallezo.maximo.notify.util.MboUtil;
import com.vallezo.maximo.notify.util.MboUtilKt;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.util.PropUtil;
import com.vallezo.maximo.notify.util.codec.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

import psdi.mbo.MaxLookupMapCache;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * All members are static, so the class is used only through its static methods and shares only the
 * two thread-local caches and the public static limit.
 */
public class NotifyXMLUtils {
    
	/**
	 * Each constant carries a display string identical to its own name, and toString returns that
	 * string instead of relying on the default name.
	 */
	public enum MaximoType {
		 ALN ("ALN")    
		,AMOUNT ("AMOUNT")
		,BLOB ("BLOB")
		,CLOB ("CLOB")
		,CRYPTO ("CRYPTO")
		,DATE ("DATE")
		,DATETIME ("DATETIME") 
		,DECIMAL ("DECIMAL")
		,DURATION ("DURATION")
		,FLOAT ("FLOAT")
		,GL ("GL")
		,INTEGER ("INTEGER")
		,LONGALN ("LONGALN")
		,LOWER ("LOWER")
		,SMALLINT ("SMALLINT")
		,TIME ("TIME")
		,UPPER ("UPPER")
		,YORN ("YORN");
		
		/**
		 * Set once by the constructor and returned by toString.
		 */
		private String value;
		MaximoType(String val) { value = val; }
		@Override
		public String toString() {
			return value;
		}
	    
	};

	/**
	 * Upper bound on how many list entries getDomainValues emits per call, whatever count the
	 * caller asks for; because it is non-final, changing it affects every later call.
	 */
	public static int VALUELIST_MAX_COUNT = 20;
	/**
	 * Type code matched in the addAttributes switch and formatted through getLong like the
	 * long-valued case.
	 */
	public static final int BIGINT = 19;
	/**
	 * Property key of the JAXB reference implementation's marshaller for plugging in a custom
	 * namespace prefix mapper.
	 */
	public static final String PREFIX_MAPPER = "com.sun.xml.bind.namespacePrefixMapper";
	/**
	 * MessageDigest instances are not thread-safe, so each thread lazily gets its own through
	 * getMD5Digest.
	 */
	private static ThreadLocal<MessageDigest> threadLocalMessageDigest = new ThreadLocal<MessageDigest>();
	/**
	 * NumberFormat is not thread-safe either; getNumberFormat keeps one configured instance per
	 * thread.
	 */
	private static ThreadLocal<NumberFormat> threadLocalNumberFormat = new ThreadLocal<NumberFormat>();
    
	/**
	 * Convenience overload that marshals with the basic policy and returns its String output.
	 */
	public static String serializeCustom(Object object) throws JAXBException {
		return serializeCustom(object, InformerObjectSerializer.MARSHAL_BASIC);
	}

	/**
	 * Builds a fresh JAXB context from the object's runtime class on every call, then lets the
	 * policy configure the marshaller and decide what output of type OutType is produced.
	 */
	public static <OutType> OutType serializeCustom(
			Object object,
			InformerObjectSerializer.MarshallingPolicy<OutType> policy) throws JAXBException {

		JAXBContext ctx = JAXBContext.newInstance(object.getClass());
		Marshaller m = ctx.createMarshaller();
		policy.configureMarshaller(m);

		return policy.useMarshaller(m, object);
	}

	/**
	 * Same as the single-class overload, but the context is built from an explicit class list.
	 * This lets subclasses reachable only at runtime, such as concrete command types, be
	 * marshalled.
	 */
	public static <OutType> OutType serializeCustom(
			Object object,
			// TODO: Use Type instead to support Generics?
			Class[] classesToBeBound,
			InformerObjectSerializer.MarshallingPolicy<OutType> policy) throws JAXBException {

		JAXBContext ctx = JAXBContext.newInstance(classesToBeBound);
		Marshaller m = ctx.createMarshaller();
		policy.configureMarshaller(m);

		return policy.useMarshaller(m, object);
	}

	/**
	 * Convenience overload that unmarshals a Reader with the basic unmarshalling policy.
	 */
	public static <OutType> OutType deserializeCustom(Class<OutType> clazz, Reader reader)
			throws JAXBException, XMLStreamException {
		return deserializeCustom(clazz, reader, InformerObjectSerializer.UNMARSHAL_BASIC);
	}

	/**
	 * The input type is tied to the policy's InType, so the compiler rejects a reader the policy
	 * cannot consume. The result is cast unchecked to OutType, so a mismatch only shows up later
	 * as a ClassCastException.
	 */
	public static <OutType, InType, InParam extends InType> OutType deserializeCustom(
			Class<OutType> clazz, InParam reader,
			InformerObjectSerializer.UnmarshallingPolicy<InType> policy) throws JAXBException, XMLStreamException {

		JAXBContext ctx = JAXBContext.newInstance(clazz);
		Unmarshaller um = ctx.createUnmarshaller();
		policy.configureUnmarshaller(um);

		return (OutType) policy.useUnmarshaller(um, reader);
	}

	/**
	 * Returns this thread's MD5 instance, creating and caching it on first use. A missing MD5
	 * provider becomes an MXApplicationException carrying the algorithm name.
	 */
	@NotNull
	public static MessageDigest getMD5Digest() throws MXException {
        MessageDigest d = threadLocalMessageDigest.get();
        
		// The first call on a thread finds no cached digest and creates one; later calls on that
		// thread reuse the same instance.
		if (d == null) {
            try {
                d = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new MXApplicationException("informer", "missingRequiredAlgorithm", new String[] { "MD5" }, e );
			}
            
            // Caching per thread is sound only because digest() resets the instance after each
            // use, as calculateHash relies on.
            threadLocalMessageDigest.set(d);
        }
        
        return d;
	}

	/**
	 * Lazily creates this thread's US-locale formatter, so decimal points are always "." and
	 * output does not vary with the server locale.
	 */
	private static NumberFormat getNumberFormat() {
		NumberFormat f = threadLocalNumberFormat.get();
		
		if (f == null) {
			// Grouping is switched off and at most four fraction digits are kept, so
			// 1234567.891234 formats as "1234567.8912" and a long 42 as "42".
			f = NumberFormat.getNumberInstance(Locale.US);
			f.setGroupingUsed(false);
			f.setMaximumFractionDigits(4);
			threadLocalNumberFormat.set(f);
		}
		
		return f;
	}
	
    /**
     * Returns XML for the lookup values of attributeName, or null when no lookup mapping, source
     * column, matching row or start position exists. The code column is taken from the lookup key
     * map, and each value's description is taken from DESCRIPTION or else NAME. The total count of
     * the list set is recorded alongside the page of values.
     */
    public static String getDomainValues(MboRemote obj, MboSetRemote listValues, String attributeName, String whereClause, int start, int count) throws MXException, RemoteException {
        NotificationDomain domain = new NotificationDomain();

		//find the lookup attribute
		MaxLookupMapCache cache = (MaxLookupMapCache)MXServer.getMXServer().getFromMaximoCache("LookupKeyMap");
		// Each key is expected to be an array pairing the target attribute with the source column
		// of the list object; entries with fewer than two elements are skipped.
		Object[] keys = cache.getLookupKeyMap(obj.getName(),listValues.getName(), attributeName);
		if (keys != null && keys.length > 0) {
			String source = null;
			for (Object key : keys) {
				Object[] keyValues = (Object[])key;
				if (keyValues.length > 1) {
					// Only the first pair whose first element matches attributeName
					// case-insensitively is used; the loop breaks on it.
					if (keyValues[0].toString().equalsIgnoreCase(attributeName)) { // assume object's name is always in first place
						//for the value, use the source name of the lookup
						source=keyValues[1].toString(); // assume the source is allways in second place
						break;
					}
				}
			}
			if (source != null) {
				//now we have the keys..need to loop over list
				if (whereClause != null) {
					// Applying a where clause needs reset to requery the set; an empty result then
					// yields null instead of an empty domain.
					listValues.setWhere(whereClause);
					listValues.reset();
					if (listValues.isEmpty()) {
						return null;
					}
				}
				// A start past the number of rows yields null. For example, with 10 rows, start 11
				// returns null while start 10 continues.
				if (listValues.count() < start) {
					return null;
				}
				// Positions the cursor at index start-1; the loop's moveNext then reads from the
				// record after that position.
				listValues.moveTo(start-1);
				MboRemote domainValue = null;
				int i=0;
				// Caps the page size: a request for 50 with the limit at 20 emits at most 20
				// values, while a request for 5 emits 5.
				int maxvalues = count > VALUELIST_MAX_COUNT? VALUELIST_MAX_COUNT : count;
				// moveNext runs before the counter test, so the loop ends either when the set runs
				// out or when maxvalues entries have been added.
				while ((domainValue = listValues.moveNext())!= null && i++ < maxvalues) {
					String value = domainValue.getString(source);
					String description = null;
					// Which description column exists is checked in the data dictionary for the
					// value's object, so lists without either column get a null description.
					MboSetInfo setInfo = MXServer.getMXServer().getMaximoDD().getMboSetInfo(domainValue.getName());
					if(setInfo.getMboValueInfo("DESCRIPTION")!=null) {
						description = domainValue.getString("DESCRIPTION");
					}
					else if (setInfo.getMboValueInfo("NAME")!=null) {
						description = domainValue.getString("NAME");
					}
				    domain.addValue(new NotificationDomainValue(value,description));
				}
				// The count is the full size of the (possibly filtered) set, not the page size, so
				// callers can page further.
				domain.setCount(listValues.count());
			}
			else { // no source found return null
				return null;
			}
		}
		else {// no list exists return null
			return null;
		}
        try {
	        return InformerObjectSerializer.getInstance().serialize(domain, InformerObjectSerializer.MARSHAL_PPRINT_STRIPCONTROL);
        } catch (JAXBException e) {
            String[] args = new String[] { "Domain Values", e.getMessage() }; 
            throw new MXApplicationException("informer", "jaxberror", args);
        }
    }
 
    /**
     * Sorts the caller's array in place before building the XML, so the array order changes and
     * events appear in the XML in comparator order.
     */
    public static String createEventNotification(NotifyEvent[]  events) throws MXException  {
        Arrays.sort(events, new NotifyEventComparator());
        NotificationEvents nEvents = new NotificationEvents();
        for (NotifyEvent event : events) {
            NotificationEvent nEvent = new NotificationEvent(event);
            nEvents.addEvent(nEvent);
        }
        try {
	        return InformerObjectSerializer.getInstance().serialize(nEvents, InformerObjectSerializer.MARSHAL_PPRINT);
        } catch (JAXBException e) {
            String[] args = new String[] { "Event Notification", e.getMessage() }; 
            throw new MXApplicationException("informer", "jaxberror", args);
        }
    }

    /**
     * Serializes the id, ISO 8601 last-update time and sequence of every notification in ascending
     * SEQUENCE order. It then stamps the last sequence onto the PUSHDEVICE records of the last
     * notification and saves them. This has a side effect on the database, unlike the other
     * builders.
     */
    public static String getNotificationIds(MboSetRemote userNotificationSet) throws MXException, RemoteException  {
    	// Ordering by SEQUENCE makes the last record visited the one with the highest sequence,
    	// which is what gets written to the devices.
    	userNotificationSet.setOrderBy("SEQUENCE");
        NotificationIds ids = new NotificationIds();
        MboRemote lastNotification = null;
        for (MboRemote n = userNotificationSet.moveFirst(); n != null; n = userNotificationSet.moveNext()) {
            ids.addId(new NotificationId(n.getUniqueIDValue(), ISO8601Formatter.format(n.getDate("LASTUPDATE")), n.getLong("SEQUENCE")));
            lastNotification = n;
        }
        String retVal = null;
        try {
        	retVal = InformerObjectSerializer.getInstance().serialize(ids, InformerObjectSerializer.MARSHAL_PPRINT);
        } catch (JAXBException e) {
            String[] args = new String[] { "Notification Ids", e.getMessage() }; 
            throw new MXApplicationException("informer", "jaxberror", args);
        }
        // With no serialized XML the device update is skipped, so LASTSEQUENCE is not advanced for
        // ids that were never returned.
        if (retVal == null) {
        	return null;
        }
        //at this stage send the set back to the caller but also record the last id in the push devices that are involved here
        //assume the notifyset is set to return the inbox where all mbos are of the same user
        
        if (lastNotification != null) {
        	// Only the devices related to the final notification are updated. An empty
        	// notification set leaves lastNotification null and touches no device.
        	MboSetRemote deviceSet = lastNotification.getMboSet("PUSHDEVICE");
        	if (deviceSet != null) {
                for (MboRemote mbo = deviceSet.moveFirst(); mbo != null; mbo = deviceSet.moveNext()) {
                	mbo.setValue("LASTSEQUENCE", lastNotification.getLong("SEQUENCE"));
                }
                deviceSet.save();
        	}
        }
        return retVal;
    }
    
    /**
     * Drains the given set by always reading and removing element 0, so the set is empty when the
     * method returns.
     */
    public static String getNotificationDefinitions(MboSetRemote set) throws MXException, RemoteException  {
    	NotificationDefinitions definitions = new NotificationDefinitions();
    	MboRemote n = null; 
    	while ((n = set.getMbo(0)) != null) {
    		//only include entries that have a related notification definition
    		if(!n.getMboSet("NOTIFY").isEmpty()) {
    			definitions.addDefinition(new NotificationDefinition(n.getString("NOTIFY.NOTIFYNUM"),n.getString("NOTIFY.DESCRIPTION")));
    		}
    		// Removing element 0 moves the next row into position 0; without this the loop would
    		// never end.
    		set.remove(0);
    	}
    	
        try {
	        return InformerObjectSerializer.getInstance().serialize(definitions, InformerObjectSerializer.MARSHAL_PPRINT);
        } catch (JAXBException e) {
            String[] args = new String[] { "Notification Definition", e.getMessage() };
            throw new MXApplicationException("informer", "jaxberror", args);
        }
    }

	/**
	 * @deprecated use getNotificationXml
	 */
	@Deprecated
    public static String getNotification(MboRemote userNotification) throws MXException, RemoteException  {
		return getNotificationXml(userNotification);
	}

	/**
	 * @deprecated use getNotificationXml or getNotificationContentHash
	 */
	@Deprecated
	public static String getNotification(MboRemote userNotification, boolean isForXmlHashComparison) throws MXException, RemoteException  {
		// With the hash flag set, returns only the notification content marshalled with the basic
		// policy, matching what getNotificationContentHash hashes. Without it, returns the full
		// notification XML.
		if (isForXmlHashComparison) {
			long notifyId = userNotification.getLong("NOTIFYID");
			long recordId = userNotification.getLong("RECORDID");
			String userId = userNotification.getString("MAXUSER.USERID");

			UserInfo evalUserInfo = NotifyUtil.getLocalUserInfo(userId);
			NotificationContent _notificationContent = getNotificationContent(evalUserInfo, notifyId, recordId);

			try {
				String notificationContentXml = InformerObjectSerializer.getInstance().serialize(_notificationContent, InformerObjectSerializer.MARSHAL_BASIC);

				return notificationContentXml;
			} catch (JAXBException e) {
				String[] args = new String[] { "Notification", e.getMessage() };

				throw new InformerException("jaxberror", args, e);
			}
		}

		return getNotificationXml(userNotification);
	}

	/**
	 * Returns the notification XML.
	 *
	 * @param userNotification user notification MBO
	 */
	@NotNull
	public static String getNotificationXml(MboRemote userNotification) throws MXException, RemoteException {
		// Start time for the debug timing logged in the finally block, which runs even when
		// building fails.
		final long start = System.currentTimeMillis();

		long notifyId = userNotification.getLong("NOTIFYID");
		long recordId = userNotification.getLong("RECORDID");
		String userId = userNotification.getString("MAXUSER.USERID");

		try {
			final UserInfo evalUserInfo = NotifyUtil.getLocalUserInfo(userId);
			final NotificationContent _notificationContent = getNotificationContent(evalUserInfo, notifyId, recordId);

			Notification notification = new Notification();
			notification.setNotificationId(userNotification.getUniqueIDValue());
			notification.setName(userNotification.getString("NOTIFY.NOTIFYNUM"));
			notification.setSequence(userNotification.getLong("SEQUENCE"));
			notification.setLastUpdateDate(userNotification.getDate("LASTUPDATE"));

			if (NotifyConstants.INFORMER_NRQP_XML_LOGGER.isDebugEnabled())
				NotifyConstants.INFORMER_NRQP_XML_LOGGER.debug("Generating XML for record: " + recordId);

			notification.setContent(_notificationContent);

			try {
				String notificationXml;

				// if there is a commanddata prop specific to that notification definition it is the one that prevails
				String globalPropertyName = "informer.notify.xml.includecommanddata";
				// The per-definition key appends the lower-cased NOTIFYNUM. For a NOTIFYNUM of
				// WOAPPR it is "informer.notify.xml.includecommanddata.woappr", and when present
				// it wins over the global key even if it is false.
				String propertyName = globalPropertyName + "." + userNotification.getString("NOTIFY.NOTIFYNUM").toLowerCase();

				InformerProp perNotificationDefinition = PropUtil.INSTANCE.getProp(propertyName);
				boolean includeCommands;
				// Both properties default to false when unparsable, and a missing global property
				// also means false.
				if (perNotificationDefinition != null) {
					//if so, get that value
					includeCommands = perNotificationDefinition.asBoolean(false);
				} else {
					InformerProp globalProp = PropUtil.INSTANCE.getProp(globalPropertyName);
					//if not, get the global one
					if (globalProp != null) {
						includeCommands = globalProp.asBoolean(false);
					} else {
						includeCommands = false;
					}
				}

				//getprop informer.notify.xml.includecommanddata and do necessary
				if (includeCommands) {
					if (NotifyConstants.INFORMER_NRQP_XML_LOGGER.isDebugEnabled())
						NotifyConstants.INFORMER_NRQP_XML_LOGGER.debug("Generating command XML for record: " + recordId);

					// Notification must be in the bound class list, and each concrete command
					// class is added so JAXB can marshal it.
					final ArrayList<Class<?>> classesToBind = new ArrayList<Class<?>>();
					classesToBind.add(Notification.class);


					// Commands come from the first related NOTIFY record; ordering by name with a
					// reset makes command order in the XML stable.
					MboSetRemote commands = userNotification.getMboSet("NOTIFY").getMbo(0).getMboSet("NOTIFYCOMMAND");
					//order by the name
					commands.setOrderBy("name asc");
					commands.reset();
					for(NotifyCommandRemote cmd = (NotifyCommandRemote) commands.moveFirst(); cmd != null; cmd = (NotifyCommandRemote) commands.moveNext()) {
						Command c = cmd.getCommand();
						// Links each command to the user notification before marshalling; the cast
						// requires the passed record to be a UserNotification.
						c.setNotifyMbo((UserNotification) userNotification);
						notification.addCommand(c);
						classesToBind.add(c.getClass());
					}

					// The custom overload is needed here because the default serializer does not
					// know the command subclasses.
					notificationXml = NotifyXMLUtils.serializeCustom(notification, classesToBind.toArray(new Class[classesToBind.size()]), InformerObjectSerializer.MARSHAL_PPRINT_STRIPCONTROL);
				} else {
					// Without commands the shared serializer is used, with the same pretty-print,
					// control-stripping policy.
					notificationXml = InformerObjectSerializer.getInstance().serialize(notification, InformerObjectSerializer.MARSHAL_PPRINT_STRIPCONTROL);
				}

				return notificationXml;
			} catch (JAXBException e) {
				String[] args = new String[] { "Notification", e.getMessage() };
				throw new MXApplicationException("informer", "jaxberror", args);
			}
		} finally {
			// Runs on success and on exceptions, so the elapsed time is logged either way.
			if (NotifyConstants.INFORMER_LOGGER.isDebugEnabled())
				NotifyConstants.INFORMER_LOGGER.debug("Created Notification in " + (System.currentTimeMillis() - start) + "ms");
		}
	}

	/**
	 * Returns the MD5 Base64 hash of the content XML for one user, notification and record. The
	 * XML is marshalled with the basic policy, so equal content always hashes equally and a change
	 * in any emitted attribute changes the hash.
	 */
	@NotNull
	public static String getNotificationContentHash(@NotNull final UserInfo userInfo, final long notifyId, long recordId) throws MXException, RemoteException {
		try {
			NotificationContent notificationContent = getNotificationContent(userInfo, notifyId, recordId);

			// The basic policy is used instead of pretty-printing, so the hashed text is the same
			// one the deprecated hash branch of getNotification returns.
			String notificationContentXml = InformerObjectSerializer.getInstance().serialize(notificationContent, InformerObjectSerializer.MARSHAL_BASIC);

			if (NotifyConstants.INFORMER_NRQP_XML_LOGGER.isDebugEnabled())
				NotifyConstants.INFORMER_NRQP_XML_LOGGER.debug("Notification content xml (userId: " + userInfo.getUserName() + ", notifyId: " + notifyId + ", recordId:" + recordId + "): " + notificationContentXml);

			// The hash covers only the content, not the notification id, sequence or update date.
			String calculatedHash = calculateHash(notificationContentXml);

			if (NotifyConstants.INFORMER_NRQP_XML_LOGGER.isDebugEnabled())
				NotifyConstants.INFORMER_NRQP_XML_LOGGER.debug("Calculated hash for notification content xml (userId: " + userInfo.getUserName() + ", notifyId: " + notifyId + ", recordId:" + recordId + "): " + calculatedHash);

			return calculatedHash;
		} catch (JAXBException e) {
			String[] args = new String[] { "Notification", e.getMessage() };
			throw new MXApplicationException("informer", "jaxberror", args);
		}
	}

	/**
	 * Returns the notification content.
	 * @param userInfo Maximo user info
	 * @param notifyId notification ID
	 * @param recordId record ID for the tracked object (e.g. WORKORDERID for WORKORDER objects)
	 * @return notification content
	 */
	@NotNull
	public static NotificationContent getNotificationContent(@NotNull final UserInfo userInfo, final long notifyId, long recordId) throws MXException, RemoteException {
		// The object configuration is read from the listener manager's cache, not from the
		// database; an uncached notifyId fails with NoSuchRecordException naming the id.
		final CachedNotifyObject cachedNotificationObject = NotificationEventListenerManager.getCachedNotificationObject(notifyId);

		if (cachedNotificationObject == null)
			throw new NoSuchRecordException("ISNOTIFY", "notifyid = "+ notifyId + " (in the cache)");

		final String objName = cachedNotificationObject.getObjectName();

		final NotificationContent content = new NotificationContent();
		final NotificationObject object = new NotificationObject();
		// The root object name is lower-cased, while child objects created in addAttributes keep
		// the configured name as is.
		object.setName(objName.toLowerCase());
		object.setRecordid(recordId);

		// The record is read as the given user. The object is added to the content only from
		// inside the visitor, so content holds it only when the record is visited.
		MboUtil.visitSingleMboReadOnlyOrThrow(userInfo, objName, recordId, new NotifyUtil.MboVisitor() {

			@Override
			public void visit(@NotNull MboRemote obj) throws RemoteException, MXException {
				addAttributes(obj, cachedNotificationObject, object);
				content.addObject(object);
			}

		});

		return content;
	}

	/**
	 * Appends one XML attribute per configured attribute of obj into parent, then recurses into
	 * each configured child relationship. Each child's related records become nested objects under
	 * a relationship element.
	 */
	private static void addAttributes(MboRemote obj, CachedNotifyObject objConfig, NotificationObject parent) throws RemoteException, MXException {
		final long start = System.currentTimeMillis();

		if (NotifyConstants.INFORMER_NRQP_XML_LOGGER.isDebugEnabled())
			NotifyConstants.INFORMER_NRQP_XML_LOGGER.debug("Adding attributes for object type: " + obj.getName() + " with id "
					+  obj.getUniqueIDName() + " and parent: " + ((parent != null) ? (parent.getName() + ":" + parent.getRecordid()) : ("")));

		// Declared outside the try so the finally block can close whichever relation set is open
		// if an exception escapes mid-walk.
		MboSetRemote relationSet = null;

		try {
			boolean hasRecordID = false;
			String uniqueIdName = obj.getUniqueIDName();

			// Attributes are emitted in configuration order, followed by a synthesized unique-id
			// attribute when none of them is the unique id.
			List<CachedNotifyAttribute> attributes = objConfig.getAttributes();
			for (CachedNotifyAttribute attribute : attributes) {
				String attributeName = attribute.getName();
				// Reset to null for null database values, so such attributes are emitted without a
				// value.
				String value = "";

				// A configured attribute missing from the data dictionary fails the whole build
				// with the translated invalidObjectAttribute message.
				if (!obj.isNull(attributeName)) {
					final long attrStart = System.currentTimeMillis();
					MboValueInfo valueInfo = MboUtilKt.getNaryMboValueInfo(obj.getName(), attributeName);

					if (valueInfo == null) {
						String[] args = new String[] { attributeName, obj.getName() };
						throw new InformerException(MXServer.getMXServer().getMaxMessageCache().getTaggedMessage("informer", "invalidObjectAttribute").getMessage(args));
					}

					// format the value according to its Maximo data type
					switch(valueInfo.getTypeAsInt()) {
					// These codes are emitted as the record's formatted string value.
					case 0:
					case 1:
					case 2:
						value = obj.getString(attributeName);
						break;
					// These codes are rendered as ISO 8601 text through ISO8601Formatter.
					case 3:
					case 4:
					case 5:
						if (!obj.isNull(attributeName)) {
							value = ISO8601Formatter.format(obj.getDate(attributeName));
						}
						else {
							value = null;
						}
						break;
					// Numeric codes go through the per-thread US formatter by their getter type.
					// For example, a double of 3.14159265 becomes "3.1416" and 1000000.0 becomes
					// "1000000".
					case 6:
						value = getNumberFormat().format(obj.getLong(attributeName));
						break;
					case 7:
						value = getNumberFormat().format(obj.getInt(attributeName));
						break;
					case 8:
						value = getNumberFormat().format(obj.getFloat(attributeName));
						break;
					case 9:
					case 10:
					case 11:
						value = getNumberFormat().format(obj.getDouble(attributeName));
						break;
					case 12:
						// Booleans become the shared TRUE and FALSE constants, not the
						// locale-dependent string value.
						value = obj.getBoolean(attributeName)?NotifyConstants.TRUE:NotifyConstants.FALSE;
						break;
					case 14:
					case 17:
						value = obj.getString(attributeName);
						break;
					case 18:
						// Binary content is emitted as Base64 text, so the XML holds only
						// printable characters.
						value = Base64.encodeBase64String(obj.getBytes(attributeName));
						break;
					// BIGINT is formatted from getLong like the long case; any other unknown code
					// falls back to getString.
					case BIGINT:
						value = getNumberFormat().format(obj.getLong(attributeName));
						break;
					default:
						value = obj.getString(attributeName);
					}

					if (NotifyConstants.INFORMER_NRQP_XML_LOGGER.isDebugEnabled())
						NotifyConstants.INFORMER_NRQP_XML_LOGGER.debug("Added attribute " + attributeName + " from object type: " + obj.getName() + " with id "
								+  obj.getUniqueIDName() + " and parent: " + ((parent != null) ? (parent.getName() + ":" + parent.getRecordid()) : (""))
								+ " in " + (System.currentTimeMillis() - attrStart) + "ms");
				}
				else {
					// Null attributes are still emitted, only without a value, so the attribute
					// set stays the same for every record.
					value = null;
				}

				NotificationAttribute attr = new NotificationAttribute();
				attr.setName(attributeName.toLowerCase());
				// TODO: Translation for boolean is kinda important here
				attr.setReadonly(attribute.isCanEdit() ? null : "true");

				// Readonly is set only for non-editable attributes and left null otherwise.
				if (value != null)
					attr.setValue(value);

				// Matches the unique id name case-insensitively, so a configured "workorderid"
				// counts for "WORKORDERID".
				if (attributeName.equalsIgnoreCase(uniqueIdName)) {
					hasRecordID = true;
					attr.setIsuniqueid("true");
				}

				//If this is a local attribute get domain
				//The below is added as a check to see if we need to include the list or not for this attribute
				if (attributeName.indexOf(".")<=0) {
					// Only plain local attributes are checked for a list: a dotted relationship
					// path is skipped, and indexOf <= 0 also skips a name starting with a dot.
					try {
						// For a local Mbo the list flag is checked first, so getList is only
						// called when the field declares one; failures in getList are swallowed
						// and leave hasDomain unset.
						if (obj instanceof Mbo){
							//Right, now if the attribute field has a list..I need to create the list
							if (((Mbo) obj).getMboValue(attributeName).hasList()) {
								try {
									MboSetRemote listValues = obj.getList(attributeName);
									if (listValues != null) {
										//Ensure that the SiteId is not in the list values
										//Also i need to ensure that someone has not define a list for this field
										if (!attributeName.equalsIgnoreCase("SITEID")) {
											// SITEID never gets hasDomain, even when it has a
											// list.
											attr.setHasDomain("true");
										}
									}
								} catch (Exception e) {
									//If we get here means no list exists
								}
							}
						}
						else {
							// Remote objects cannot be asked for their value flags, so getList is
							// called directly; a NullPointerException in either branch just leaves
							// hasDomain unset.
							MboSetRemote listValues = obj.getList(attributeName);
							if (listValues != null) {
								//Ensure that the SiteId is not in the list values
								//Also i need to ensure that someone has not define a list for this field
								if (!attributeName.equalsIgnoreCase("SITEID")) {
									attr.setHasDomain("true");
								}
							}
						}
					} catch (NullPointerException npe) {
						//If we get here means no list exists
					}
				}

				parent.addAttribute(attr);
			}

			// Guarantees each object carries its unique id. When the configuration omits it, a
			// read-only unique attribute formatted without grouping, such as "12345", is appended.
			if (!hasRecordID) {
				NotificationAttribute attr = new NotificationAttribute();
				attr.setName(uniqueIdName.toLowerCase());
				attr.setValue(getNumberFormat().format(obj.getUniqueIDValue()));
				attr.setReadonly("true");
				attr.setIsuniqueid("true");
				parent.addAttribute(attr);
			}

			List<CachedNotifyObject> children = objConfig.getChildren();
			for (CachedNotifyObject child : children) {
				if (NotifyConstants.INFORMER_NRQP_XML_LOGGER.isDebugEnabled())
					NotifyConstants.INFORMER_NRQP_XML_LOGGER.debug("Adding child for object type: " + obj.getName() + " with id "
							+  obj.getUniqueIDName() + " child is " + child.getObjectName() + " with relationship " + child.getRelationship());

				NotificationRelationship relationship = new NotificationRelationship();
				String relationshipName = child.getRelationship();
				relationship.setName(relationshipName);

				// A new set is fetched for each child relationship, so the variable always points
				// to the most recent set for the finally block.
				relationSet = obj.getMboSet(relationshipName);
				if (NotifyConstants.INFORMER_NRQP_XML_LOGGER.isDebugEnabled())
					NotifyConstants.INFORMER_NRQP_XML_LOGGER.debug("Retrieved child set for object type: " + obj.getName() + " with id "
							+  obj.getUniqueIDName() + " child is " + child.getObjectName() + " with relationship " + child.getRelationship());

				// Reset forces a fresh query before iteration.
				relationSet.reset();
				for (MboRemote relation = relationSet.moveFirst(); relation != null; relation = relationSet.moveNext()) {
					NotificationObject object = new NotificationObject();
					object.setName(child.getObjectName());
					object.setRecordid(relation.getUniqueIDValue());
					addAttributes(relation, child, object);
					relationship.addObject(object);
				}

				// Closed as soon as its records are processed, so sets do not pile up while later
				// children and deeper recursion run; the finally block closes the last one again.
				NotifyUtil.closeAndCleanup(relationSet);

				parent.addRelationship(relationship);

			}
		} finally {
			// Covers an exception thrown mid-relationship, which would otherwise leave that set
			// open.
			NotifyUtil.closeAndCleanup(relationSet);
		}

		if (NotifyConstants.INFORMER_NRQP_XML_LOGGER.isDebugEnabled())
			NotifyConstants.INFORMER_NRQP_XML_LOGGER.debug("Added attributes for object type: " + obj.getName() + " with id "
					+  obj.getUniqueIDName() + " and parent: " + ((parent != null) ? (parent.getName() + ":" + parent.getRecordid()) : ("")) + " in " + (System.currentTimeMillis() - start) + "ms");
	}

	/**
	 * Catalog object XML is pretty-printed with control characters stripped, while the SQLite
	 * catalog overload below uses plain pretty-printing.
	 */
	public static String getCatalog(CatalogObjects objects) throws MXException, RemoteException  {
        try {
	        return InformerObjectSerializer.getInstance().serialize(objects, InformerObjectSerializer.MARSHAL_PPRINT_STRIPCONTROL);
        } catch (JAXBException e) {
            String[] args = new String[] { "Catalog", e.getMessage() }; 
            throw new MXApplicationException("informer", "jaxberror", args);
        }
    }

	/**
	 * Same error mapping as the other catalog overload; only the policy differs.
	 */
	public static String getCatalog(CatalogSQLiteDatabase objects) throws MXException, RemoteException  {
        try {
	        return InformerObjectSerializer.getInstance().serialize(objects, InformerObjectSerializer.MARSHAL_PPRINT);
        } catch (JAXBException e) {
            String[] args = new String[] { "Catalog", e.getMessage() }; 
            throw new MXApplicationException("informer", "jaxberror", args);
        }
    }
    
    public static String getLanguages(SupportedLanguages languages) throws MXException {
        try {
	        return InformerObjectSerializer.getInstance().serialize(languages, InformerObjectSerializer.MARSHAL_PPRINT);
        } catch (JAXBException e) {
            String[] args = new String[] { "Languages", e.getMessage() }; 
            throw new MXApplicationException("informer", "jaxberror", args);
        }
    }

    public static String getSession(NotificationSession session) throws MXException, RemoteException  {
        try {
	        return InformerObjectSerializer.getInstance().serialize(session, InformerObjectSerializer.MARSHAL_PPRINT);
        } catch (JAXBException e) {
            String[] args = new String[] { "Session", e.getMessage() }; 
            throw new MXApplicationException("informer", "jaxberror", args);
        }
    }

    /**
     * Encodes the text as UTF-8, gzips it, and returns Base64 text; decompressMessage(String)
     * reverses this.
     */
    public static String compressMessage(String xml) throws MXException, RemoteException  {
        try {    
	    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    	// The buffered stream wraps the gzip stream, so closing it flushes the buffer and
	    	// writes the gzip trailer.
	    	BufferedOutputStream bufos = new BufferedOutputStream(new GZIPOutputStream(bos));
	    	
	    	bufos.write(xml.getBytes("UTF8"));
	    	// Must close before toByteArray, or the returned bytes would lack the gzip trailer and
	    	// fail to decompress.
	    	bufos.close();
	    	
	    	byte[] retval = bos.toByteArray();
	    	bos.close();
	    	
	    	return Base64.encodeBase64String(retval);
	    		    	
	    } catch (IOException e) {
	     	String[] args = new String[] { e.getMessage() };
	    	throw new MXApplicationException("informer", "compressionError", args);
	    }
    }
    
    /**
     * Gunzips raw bytes, growing the result by one array copy per chunk read (up to 1024 bytes).
     * For example, 2500 bytes of output arrive as chunks of 1024, 1024 and 452.
     */
    public static byte[] decompressMessage(byte[] data) throws MXException {
    	try {
    	
        	GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
        	try {
        	byte[] retVal = new byte[0];
        	int res = 0;
        	byte[] buffer = new byte[1024];
        	
        	// The loop stops when read returns 0 or end-of-stream (-1); bytes are appended in read
        	// order.
        	while ((res = gzip.read(buffer)) > 0) {
    	    	byte[] existingData = retVal;
    	    	retVal = new byte[existingData.length + res];
    	    	System.arraycopy(existingData, 0, retVal, 0, existingData.length);
    	    	System.arraycopy(buffer, 0, retVal, existingData.length, res); 
        	}
 
        	return retVal;
        	} finally {
        		gzip.close();
        	}

    	} catch (IOException e) {
	     	String[] args = new String[] { e.getMessage() };
	    	throw new MXApplicationException("informer", "compressionError", args);
	    } 
    }

    /**
     * Inverse of compressMessage: decodes Base64, gunzips, and reads the result as UTF-8 text.
     */
    public static String decompressMessage(String xml) throws MXException {
    	
    	// Input that is not gzip data after decoding fails in the GZIPInputStream constructor as
    	// an IOException, mapped to compressionError.
    	byte[] data = Base64.decodeBase64(xml);
    	
    	 try {
		    GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
		    try {
		        // Reads the whole stream as UTF-8, matching the encoding compressMessage writes.
		        return IOUtils.toString(gzip, "UTF-8");
		    } finally {
		        gzip.close();
		    }
		 } catch (IOException e) {
		 	String[] args = new String[] { e.getMessage() };
		 	throw new MXApplicationException("informer", "compressionError", args);
		 }
    }

    public static String calculateHash(@NotNull final String input) throws MXException {
        // The string is encoded as UTF-8, so every node hashes the same text alike.
        return calculateHash(input.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * MD5 always yields 16 bytes, so the Base64 result is 24 characters ending in "==". Trim drops
     * any surrounding whitespace the encoder may add.
     */
    public static String calculateHash(@NotNull final byte[] input) throws MXException {
        // digest(input) hashes and resets this thread's instance in one call, so leftover state
        // from an earlier call never affects the hash.
        return Base64.encodeBase64String(getMD5Digest().digest(input)).trim();
    }
}
