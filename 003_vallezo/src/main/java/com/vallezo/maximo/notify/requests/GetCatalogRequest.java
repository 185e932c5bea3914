/*
 * Serves one page of a notification catalog to a client session as an XML string. The constructor
 * checks the language; invoke finds the ISSESSION row by session key, stores it in notifySession,
 * and only after that do the lazy getters for profile, catalog and device work. On the first call
 * of a fetch, CatalogPageFetch plans all pages into a new session catalog and returns the first
 * one; later calls return the next stored page after the declared sequence. Pages hold Base64
 * Java-serialized CatalogEntry lists, which are turned into catalog objects from cached
 * ISCATALOGDATA XML or from the object's MBOs. When no page remains, the catalog device gets the
 * final sequence and the session catalog is deleted.
 */
package com.vallezo.maximo.notify.requests;

import com.vallezo.maximo.notify.Catalog;
import com.vallezo.maximo.notify.CatalogEntry;
import com.vallezo.maximo.notify.CatalogRemote;
import com.vallezo.maximo.notify.NotifySessionCatalogRemote;
import com.vallezo.maximo.notify.NotifySessionRemote;
import com.vallezo.maximo.notify.security.SessionInfo;
import com.vallezo.maximo.notify.util.IOUtils;
import com.vallezo.maximo.notify.util.InformerObjectSerializer;
import com.vallezo.maximo.notify.util.LogLevel;
import com.vallezo.maximo.notify.util.MboSetIterator;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyFault;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.util.PerformanceTimer;
import com.vallezo.maximo.notify.util.PropUtils;
import com.vallezo.maximo.notify.util.StringUtils;
import com.vallezo.maximo.notify.util.codec.Base64;
import com.vallezo.maximo.notify.util.db.DbServerType;
import com.vallezo.maximo.notify.util.db.DefaultDbAccessor;
import com.vallezo.maximo.notify.xml.CatalogObject;
import com.vallezo.maximo.notify.xml.CatalogObjects;
import com.vallezo.maximo.notify.xml.NotifyXMLUtils;
import com.vallezo.maximo.util.MXServerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

public class GetCatalogRequest
{

	public static final MXLogger	LOGGER	= NotifyConstants.INFORMER_LOGGER;

	private final String			notificationName;
	private final String			catalogName;
	/**
	 * Compared with the unique id of ISCATALOGDEVICE rows in getCatalogDevice, not with the
	 * device's DEVICEID column.
	 */
	private final long				declaredDeviceId;
	/**
	 * Page size, used only when a new fetch session plans its pages.
	 */
	private final int				requestedCount;
	/**
	 * Last sequence the client has seen; an incremental plan takes data after it, and later pages
	 * are chosen by SEQEND greater than it.
	 */
	private final long				declaredSequence;
	private final String			langCode;

	/**
	 * Supplies the session key that invoke looks up and the device that doTracking records.
	 */
	private final SessionInfo		session;

	// lazy-loaded members
	private NotifySessionRemote			notifySession;
	/**
	 * Each of these is filled on first use by its getter and reused for the rest of the request;
	 * every getter queries through notifySession, so invoke must set it first.
	 */
	private MboRemote					profileMbo;
	private MboRemote					catalogMbo;
	private MboRemote					deviceMbo;
	private MboRemote					catalogDevice;

	public GetCatalogRequest(String notificationName, String catalogName, long deviceId, int count, long sequence, String langCode, SessionInfo session)
			throws RemoteException, MXException
	{
		super();

		this.notificationName = notificationName;
		// Upper-cased so the CATALOG lookups match; a null catalog name fails here with a
		// NullPointerException.
		this.catalogName = catalogName.toUpperCase();
		this.declaredDeviceId = deviceId;
		this.requestedCount = count;
		this.declaredSequence = sequence;
		this.langCode = langCode;
		// Rejects a null or unconfigured language before any database work.
		assertLangCodeSupported(langCode);

		this.session = session;
	}

	/**
	 * Loads the ISCATALOGDEVICE rows of this catalog for the session's device and keeps the one
	 * whose unique id equals declaredDeviceId, whose REVISION equals the catalog's and whose
	 * LANGCODE matches; every other row is marked deleted. For example, with rows for revisions 3
	 * and 4 and the catalog at 4, the revision 3 row is deleted. A null result is not stored as
	 * found, so a later call queries again, which is how invoke's call with true and later with
	 * false can differ.
	 */
	private MboRemote getCatalogDevice(boolean createIfNecessary) throws RemoteException, MXException
	{
		if (catalogDevice == null)
		{
			MboRemote catDev = null;

			// The :catalogid bind is taken from the catalog mbo, :1 from the session device's
			// DEVICEID.
			SqlFormat sqlf = new SqlFormat(getCatalog(), "catalogid = :catalogid AND devicekey = :1");
			sqlf.setLong(1, getDevice().getLong("DEVICEID"));
			MboSetRemote catDeviceSet = getCatalog().getMboSet("$catalogdevice", "ISCATALOGDEVICE", sqlf.format());

			MboSetIterator catDevItr = new MboSetIterator(catDeviceSet);
			for (MboRemote mbo = catDevItr.moveFirst(); mbo != null; mbo = catDevItr.moveNext())
			{
				if (mbo.getUniqueIDValue() == declaredDeviceId
						&& mbo.getLong("REVISION") == getCatalog().getLong("REVISION")
						&& mbo.getString("LANGCODE").equals(langCode))
					catDev = mbo;
				else
					mbo.delete();
			}

			// A new row is added only on request; invoke asks for it only when the last page is
			// served.
			if (catDev == null && createIfNecessary)
			{
				catDev = catDeviceSet.add();
				catDev.setValue("CATALOGID", getCatalog().getLong("CATALOGID"));
				catDev.setValue("REVISION", getCatalog().getLong("REVISION"));
				catDev.setValue("LANGCODE", langCode);
				catDev.setValue("DEVICEKEY", getDevice().getLong("DEVICEID"));
			}
			this.catalogDevice = catDev;
		}
		return this.catalogDevice;
	}

	/**
	 * Finds the active ISNOTIFY profile with the requested notification number in a read-only set
	 * and throws requestedProfileInactive when none matches.
	 */
	private MboRemote getProfileRO() throws MXException, RemoteException
	{
		if (this.profileMbo == null)
		{
			SqlFormat sqlf = new SqlFormat("notifynum = :1 and active = :yes");
			sqlf.setObject(1, "ISNOTIFY", "NOTIFYNUM", notificationName);

			MboSetRemote notifySet = notifySession.getMboSet("$profile", "ISNOTIFY", sqlf.format());
			notifySet.setFlag(MboConstants.READONLY, true);

			this.profileMbo = notifySet.getMbo(0);

			if (this.profileMbo == null)
			{
				String[] args = new String[] { notificationName };
				throw new MXApplicationException("informer", "requestedProfileInactive", args);
			}
		}
		return this.profileMbo;
	}

	/**
	 * Finds the ISCATALOG row named catalogName under the profile's notifyid, throwing
	 * noSuchCatalog when missing; the set is closed once the first row is taken, but that row
	 * stays cached.
	 */
	private MboRemote getCatalog() throws RemoteException, MXException
	{
		if (this.catalogMbo == null)
		{
			SqlFormat sqlf = new SqlFormat(getProfileRO(), "catalog = :1 and notifyid = :notifyid");
			sqlf.setObject(1, "ISCATALOG", "CATALOG", catalogName);
			MboSetRemote catalogSet = notifySession.getMboSet("$catalog", "ISCATALOG", sqlf.format());

			try
			{
				this.catalogMbo = catalogSet.getMbo(0);
				if (this.catalogMbo == null)
				{
					String[] args = new String[] { getProfileRO().getString("NOTIFYNUM"), catalogName };
					throw new MXApplicationException("informer", "noSuchCatalog", args);
				}
			} finally
			{
				NotifyUtil.close(catalogSet);
			}
		}
		return this.catalogMbo;
	}

	/**
	 * Takes the first row of the session's DEVICE relationship and throws missingDevice when the
	 * session has no device.
	 */
	private MboRemote getDevice() throws RemoteException, MXException
	{
		if (this.deviceMbo == null)
		{
			MboSetRemote deviceSet = notifySession.getMboSet("DEVICE");
			this.deviceMbo = deviceSet.getMbo(0);
			if (this.deviceMbo == null)
				throw new MXApplicationException("informer", "missingDevice");
		}
		return this.deviceMbo;
	}

	/**
	 * Entry point to execute this request and get the results
	 *
	 * @return XML String of CatalogObjects representing a page of results
	 * @throws NotifyFault
	 * @throws RemoteException
	 * @throws MXException
	 * @throws SQLException
	 */
	public String invoke() throws NotifyFault, RemoteException, MXException, SQLException
	{
		// Retrieve session mbo via system user info...
		MboSetRemote sessionSet = null;
		try
		{
			// The session set is opened with the system user info and filtered by session key; the
			// row found becomes notifySession, which getCatalog and the other lazy getters need
			// below.
			sessionSet = MXServer.getMXServer().getMboSet("ISSESSION", MXServer.getMXServer().getSystemUserInfo());
			SqlFormat sqlf = new SqlFormat("sessionkey = :1");
			sqlf.setObject(1, "ISSESSION", "SESSIONKEY", session.getSessionKey());
			sessionSet.setWhere(sqlf.format());

			this.notifySession = (NotifySessionRemote) sessionSet.getMbo(0);
			if (this.notifySession == null)
				throw new NotifyFault(String.format("Session %1$s was not found.", session.getSessionKey()));

			// A partitioned catalog with a partitioner class has no full catalog partition
			if ((getCatalog().getString("PARTITIONTYPE").equals(Catalog.PartitionType.PARTITIONED.toString()))
					&& (getCatalog().getString("PARTITIONERCLASS") != null)
					&& (!getCatalog().getString("PARTITIONERCLASS").isEmpty()))
			{
				throw new NotifyFault(String.format("There is no full catalog partition for catalog %s:%s.", this.notificationName, this.catalogName));
			}

			// Create catalog object
			CatalogObjects objects;

			// Construction finds or adds this session's catalog row; a freshly added row means a
			// new fetch, so pages are planned now, otherwise the next stored page after
			// declaredSequence is read.
			CatalogPageFetch catalogPageFetch = new CatalogPageFetch();
			if (catalogPageFetch.newFetchSession())
			{
				objects = catalogPageFetch.generateCatalogPages(requestedCount, langCode);
			} else
			{
				objects = catalogPageFetch.getNextCatalogPage();
			}
			// No page remains after this one. For example, with three planned pages the first call
			// returns page 0, the next two return pages 1 and 2, and only the third reaches here:
			// the device row gets the final sequence and the session catalog is deleted so a later
			// request plans afresh.
			if (objects.isHasMoreRecords() == false)
			{
				// This will create the catalogdevice if it's not there and the sequencing
				// could start from the beginning... e.g., this session is client starting
				// at seq 0 from scratch.
				MboRemote catDev = getCatalogDevice(true);
				catDev.setValue("SEQUENCE", objects.getSequence());
				catDev.setValue("UPDATED", MXServerFactory.getMXServer().getDate());

				objects.setDeviceId(catDev.getUniqueIDValue());

				catalogPageFetch.cleanUpFetchSession();
			}

			// The log label picks first or subsequent from newFetchSession; the message also
			// carries the page's count and catalog name.
			PerformanceTimer timerSessionSave = new PerformanceTimer(LOGGER, LogLevel.DEBUG, TimeUnit.MILLISECONDS,
					"Saving session mbo (and children) took %dms on a " +
							(catalogPageFetch.newFetchSession() ? "first" : "subsequent") + " page of " + objects.getCount() + " records of " + notificationName + ":" + catalogName);
			timerSessionSave.start();
			// Saving the session set writes the session mbo and its child records, such as the
			// session catalog and its pages, created or changed above.
			sessionSet.save();
			timerSessionSave.stop();

			// Looked up again without creating, so tracking and the device id apply only when a
			// matching catalog device row exists.
			MboRemote catDev = getCatalogDevice(false);
			if (catDev != null)
			{
				objects.setDeviceId(catDev.getUniqueIDValue());

				doTracking(catDev);
			}
			// The CatalogObjects page is marshalled to the XML string returned to the caller.
			return NotifyXMLUtils.getCatalog(objects);
		} finally
		{
			// The session set is closed whether the request succeeds or throws.
			NotifyUtil.closeAndCleanup(sessionSet);
		}
	}

	/**
	 * Write/save an entry to the ISRETRIEVALTRACKING table.
	 * @throws MXException 
	 * @throws RemoteException 
	 */
	private void doTracking(MboRemote catalogDevice) throws MXException, RemoteException
	{
		// Does nothing unless retrieval tracking is switched on; otherwise writes one
		// ISRETRIEVALTRACKING row with the catalog id, the device row's sequence, the catalog's
		// NOTIFYID, the current date and, when the session resolves one, the device id, saved in
		// its own set apart from the session set.
		if (!NotifyUtil.isTrackingRetrieval())
			return;

		MboSetRemote retrievalSet = null;
		MboSetRemote deviceSet = null;
		try
		{
			retrievalSet = MXServer.getMXServer().getMboSet("ISRETRIEVALTRACKING", MXServer.getMXServer().getSystemUserInfo());
			deviceSet = MXServer.getMXServer().getMboSet("ISDEVICE", MXServer.getMXServer().getSystemUserInfo());

			MboRemote retrieval = retrievalSet.add();
			retrieval.setValue("CATALOGID", catalogDevice.getLong("CATALOGID"));
			retrieval.setValue("SEQUENCE", catalogDevice.getString("SEQUENCE"));
			retrieval.setValue("NOTIFYID", catalogDevice.getLong("CATALOG.NOTIFYID"));
			retrieval.setValue("RETRIEVALDATE", MXServer.getMXServer().getDate());

			MboRemote device = session.getDevice(deviceSet);
			if (device != null)
				retrieval.setValue("DEVICEID", device.getUniqueIDValue());
			retrievalSet.save();
		} finally
		{
			NotifyUtil.closeAndCleanup(retrievalSet);
			NotifyUtil.closeAndCleanup(deviceSet);
		}
	}

	private void assertLangCodeSupported(String langCode) throws RemoteException, MXException
	{
		// A null code or one missing from the configured language codes raises invalidLanguage.
		if (langCode == null || !NotifyUtil.getLangCodes().contains(langCode))
		{
			String[] args = new String[] { langCode };
			throw new MXApplicationException("informer", "invalidLanguage", args);
		}
	}

	/**
	 * Accumulates catalog entries into CATALOGPAGE rows of one session catalog, keeping a running
	 * record index, a page index and each page's sequence range so consecutive pages chain: each
	 * page's SEQSTART equals the previous page's SEQEND.
	 */
	private static class PageTool
	{
		final String						objectName;

		final MboSetRemote					catalogPageSet;
		final MboRemote						sessionCatalog;

		// some metric gathering
		long								pageIdx			= 0;
		long								objIdx			= 0;
		/**
		 * Highest SEQEND written so far; finish stores it on the session catalog as SEQUENCE.
		 */
		long								highSeq			= -1;
		/**
		 * A value below zero means no start yet, so the first added tuple's sequence becomes the
		 * start.
		 */
		long								seqStartForPage	= -1;
		long								seqEndForPage	= -1;

		// in-memory representation of the data for a given output page
		List<CatalogEntry>	entriesForPage	= new LinkedList<CatalogEntry>();

		/**
		 * startingSeq is -1 for a full fetch or the declared sequence for an increment; with 120,
		 * the first page starts at 120 even though its entries have higher sequences.
		 */
		public PageTool(String objectName, MboRemote sessionCatalog, long startingSeq) throws RemoteException, MXException
		{
			this.objectName = objectName;
			this.sessionCatalog = sessionCatalog;
			this.catalogPageSet = sessionCatalog.getMboSet("CATALOGPAGE");
			highSeq = startingSeq;
			seqStartForPage = startingSeq;
			seqEndForPage = startingSeq;
		}

		// In this case, we're adding a "precached page". Since
		// we have the serialized entries for the page, we are just writing
		// them to a new CATALOGPAGE.
		MboRemote addPrePage(MboRemote prePage, int totalCount, String objectName) throws RemoteException, MXException
		{
			// Links the session page to the pre-generated page by CATPREPAGEID and copies its
			// ranges; no CONTENT is written, so deserializeCatPage falls back to
			// CATPREPAGE.CONTENT.
			MboRemote page = catalogPageSet.add();
			page.setValue("CATPREPAGEID", prePage.getUniqueIDValue());
			page.setValue("PAGESTART", prePage.getInt("PAGESTART"));
			page.setValue("PAGEEND", prePage.getInt("PAGEEND"));
			page.setValue("PAGESEQ", pageIdx);
			// Here PAGECOUNT holds the preload's total record count, whereas flushPage stores the
			// number of entries on the page.
			page.setValue("PAGECOUNT", totalCount);
			page.setValue("OBJECTNAME", objectName);
			page.setValue("SEQSTART", prePage.getLong("SEQSTART"));
			page.setValue("SEQEND", prePage.getLong("SEQEND"));
			highSeq = prePage.getLong("SEQEND");
			// objIdx is taken from the pre-page's PAGEEND instead of being summed, so COUNT ends
			// as the last pre-page's PAGEEND.
			objIdx = prePage.getInt("PAGEEND");
			pageIdx++;

			return page;
		}

		// adding a catalog data tuple to an entry which will go onto a page
		void addTuple(long id, long sequence, boolean delete)
		{
			this.addTuple(id, sequence, delete, (String) null);
		}

		// adding a catalog data tuple to an entry which will go onto a page
		void addTuple(long id, long sequence, boolean delete, String xml)
		{
			// Entries must arrive in ascending sequence, as the callers' queries order them, so
			// the first sets the page start and each one moves the end.
			this.entriesForPage.add(new CatalogEntry(id, sequence, delete, xml));
			if (seqStartForPage < 0)
				seqStartForPage = sequence;
			seqEndForPage = sequence;
		}

		// adding a catalog data tuple to an entry which will go onto a page
		void addTuple(long id, long sequence, boolean delete, long catalogdataid)
		{
			this.entriesForPage.add(new CatalogEntry(id, sequence, delete, catalogdataid));
			if (seqStartForPage < 0)
				seqStartForPage = sequence;
			seqEndForPage = sequence;
		}

		// take all the entries we have, and munge them into a page object
		MboRemote flushPage() throws RemoteException, MXException
		{
			// Writes the pending entries as one page; for example, with objIdx 100 and 50 entries
			// the page gets PAGESTART 100, PAGEEND 150 and PAGECOUNT 50.
			int pageLen = entriesForPage.size();
			long pageStart = objIdx;
			long newObjIdx = objIdx + pageLen;

			// If we have nothing for the page, then set the starting sequence
			// to 0
			if (seqStartForPage < 0)
				seqStartForPage = 0;

			// If we have nothing for the page, default the seqEndForPage to
			// match the seqStartForPage
			if (seqEndForPage < 0)
				seqEndForPage = seqStartForPage;

			MboRemote page = catalogPageSet.add();
			page.setValue("PAGESTART", pageStart);
			page.setValue("PAGEEND", newObjIdx);
			page.setValue("PAGECOUNT", pageLen);
			page.setValue("PAGESEQ", pageIdx);
			page.setValue("OBJECTNAME", objectName);
			page.setValue("SEQSTART", seqStartForPage);
			page.setValue("SEQEND", seqEndForPage);
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(baos);
				try
				{
					// The whole entry list is Java-serialized; deserializeCatPage reads it back
					// and recognises it as a List.
					out.writeObject(entriesForPage);
				} finally
				{
					out.close();
				}

				// Base64 turns the serialized bytes into text for the CONTENT attribute.
				final String dataStr = Base64.encodeBase64String(baos.toByteArray());

				// Possibly huge value, stored uncompressed
				page.setValue("CONTENT", dataStr);

			} catch (IOException e)
			{
				String[] args = new String[] { "CATALOG" };
				// An IOException while serializing is rethrown as an informer error naming
				// CATALOG.
				throw new MXApplicationException("informer", "error", args, e);
			}
			// After flushing, the next page starts where this one ended; a page ending at sequence
			// 250 makes the next SEQSTART 250, and a client declaring 250 receives the next page
			// because its SEQEND exceeds 250.
			objIdx = newObjIdx;
			pageIdx++;
			highSeq = seqEndForPage;
			entriesForPage.clear();
			seqStartForPage = seqEndForPage;

			return page;
		}

		/**
		 * COUNT gets objIdx, the total records placed on pages, which deserializeCatPage reports
		 * as the catalog count.
		 */
		public void finish() throws RemoteException, MXException
		{
			// Set the high sequence number on the session catalog object
			sessionCatalog.setValue("SEQUENCE", highSeq);
			sessionCatalog.setValue("COUNT", objIdx);
		}

	}// end -- static inner class PageTool

	/**
	 * Fills cached XML into CatalogEntry objects in place, matched by catalogdataid; entries left
	 * without XML are built from their object MBOs afterwards.
	 */
	interface XMLPopulationStrategy
	{
		public void fetchCatalogEntryXML(List<CatalogEntry> entries) throws IOException, SQLException, MXException;
	}

	private static class ClobFetchStrategy implements XMLPopulationStrategy
	{
		final PerformanceTimer	mTimer;
		/**
		 * Batch size comes from a property, defaulting to 50 ids per query.
		 */
		private final int		batchSize	= PropUtils.getIntMaxProp("informer.pb.catalog.xml.cached.fetchcount", 50);

		public ClobFetchStrategy()
		{
			mTimer = new PerformanceTimer(LOGGER, LogLevel.DEBUG, TimeUnit.MILLISECONDS, "Fetching cached XML via direct CLOB accessors in batches of " + batchSize + " took %dms");
		}

		@Override
		public void fetchCatalogEntryXML(List<CatalogEntry> entries) throws IOException, SQLException, MXException
		{
			mTimer.start();

			// Create sub lists of at most batchSize entries, fetch the XML and fill
			// it in the CatalogEntry objects
			List<CatalogEntry> entrySubset = new ArrayList<>(batchSize);
			for (CatalogEntry entry : entries)
			{
				// Add the entry to the subset
				entrySubset.add(entry);

				// once the subset reaches the batch size, fetch the XML for
				// those entries
				if ((entrySubset.size() % batchSize) == 0)
				{
					fetchCatalogEntryXMLDirectly(entrySubset);

					entrySubset.clear();
				}
			}

			// Fetch XML for all the entries which are left in the subset...
			// For example if the whole catalog subset was 523 ...
			// 10 runs of 50 each and then fetch for the last 23.
			if (entrySubset.size() > 0)
			{
				fetchCatalogEntryXMLDirectly(entrySubset);
			}

			mTimer.stop();
		}

		/**
		 * Runs one query for a batch, with the numeric ids joined into an IN list, and sets XML on
		 * the matching entries. Entries are keyed by catalogdataid, so if two entries share an id,
		 * only the one put last receives XML.
		 */
		void fetchCatalogEntryXMLDirectly(List<CatalogEntry> entries) throws IOException, SQLException, MXException
		{
			if (entries.size() < 1)
				return;

			// Map instead of set to make filling stuff back in a little better
			Map<Long, CatalogEntry> objLookup = new HashMap<>(entries.size());
			for (CatalogEntry entry : entries)
				objLookup.put(entry.getCatalogDataId(), entry);

			// Now we can run a single query...
			String sql = "SELECT catalogdataid, xml FROM iscatalogdata";
			// A single id uses equality instead of an IN list.
			if (entries.size() == 1)
			{
				sql += " WHERE catalogdataid = " + entries.get(0).getCatalogDataId();
			} else
			{
				sql += " WHERE catalogdataid IN (" + StringUtils.join(objLookup.keySet(), ", ") + ")";
			}

			// A system connection key gives a JDBC connection, released in the outer finally; a
			// failure to release is logged, not thrown.
			ConnectionKey key = MXServer.getMXServer().getDBManager().getSystemConnectionKey();
			Connection c = MXServer.getMXServer().getDBManager().getConnection(key);
			try
			{
				PreparedStatement queueStatement = null;
				ResultSet rs = null;
				try
				{
					queueStatement = c.prepareStatement(sql);
					rs = queueStatement.executeQuery();

					int colId = rs.findColumn("catalogdataid");
					int colXml = rs.findColumn("xml");
					while (rs.next())
					{
						long id = rs.getLong(colId);
						Clob xmlClob = rs.getClob(colXml);
						// A null CLOB leaves the entry without XML, so it is built from MBOs
						// later.
						if (xmlClob == null)
						{
							if (LOGGER.isDebugEnabled())
								LOGGER.debug(String.format("ISCATALOGDATA record %d has no cached XML", id));
							continue;
						}

						try
						{
							StringWriter sw = new StringWriter();
							// The CLOB's character stream is copied into a string in
							// 4096-character chunks.
							IOUtils.streamCopy(xmlClob.getCharacterStream(), sw, 4096);
							String xml = sw.toString();

							// Whitespace-only XML counts as missing.
							if (xml.trim().length() < 1)
							{
								if (LOGGER.isDebugEnabled())
									LOGGER.debug(String.format("ISCATALOGDATA record %d has no cached XML", id));
							} else
							{
								objLookup.get(id).setXml(xml);
							}
						} finally
						{
							// Each CLOB is freed after reading; drivers that do not support free
							// are ignored, and other failures are only logged.
							try
							{
								xmlClob.free();
							} catch (SQLFeatureNotSupportedException | UnsupportedOperationException | AbstractMethodError suppressed)
							{
								// suppressed - for older
								// drivers
							} catch (Throwable t)
							{
								LOGGER.warn(String.format("Failed to free CLOB for column '%s' on ISCATALOGDATA row '%d'", "xml", id), t);
							}
						}
					}
				} finally
				{
					NotifyUtil.close(rs);
					NotifyUtil.close(queueStatement);
				}
			} finally
			{
				try
				{
					MXServer.getMXServer().getDBManager().freeConnection(key);
				} catch (Throwable t)
				{
					LOGGER.warn(String.format("Failed to free DB connection key '%s'", key));
				}
			}
		}
	}

	/**
	 * Looks up each entry's ISCATALOGDATA row by unique id in one discardable set, one lookup per
	 * entry; deserializeCatPage chooses it when the database is not Oracle.
	 */
	private static class MboRowwiseFetchStrategy implements XMLPopulationStrategy
	{
		final PerformanceTimer	mTimer;

		public MboRowwiseFetchStrategy()
		{
			mTimer = new PerformanceTimer(LOGGER, LogLevel.DEBUG, TimeUnit.MILLISECONDS, "Fetching cached XML via MBO rowwise lookups took %dms");
		}

		@Override
		public void fetchCatalogEntryXML(List<CatalogEntry> entries) throws IOException, SQLException, MXException
		{
			mTimer.start();

			fetchCatalogEntryXMLViaMbos(entries);

			mTimer.stop();
		}

		void fetchCatalogEntryXMLViaMbos(List<CatalogEntry> entries) throws IOException, SQLException, MXException
		{
			if (entries.size() < 1)
				return;

			MboSetRemote dataSet = MXServer.getMXServer().getMboSet("ISCATALOGDATA", MXServer.getMXServer().getSystemUserInfo());
			try
			{
				dataSet.setFlag(MboConstants.DISCARDABLE, true);
				for (CatalogEntry entry : entries)
				{
					MboRemote dataMbo = dataSet.getMboForUniqueId(entry.getCatalogDataId());
					String xml = dataMbo.getString("XML");
					if (xml == null || xml.trim().length() < 1)
					{
						if (LOGGER.isDebugEnabled())
							LOGGER.debug(String.format("ISCATALOGDATA record %d has no cached XML", entry.getCatalogDataId()));
					} else
					{
						entry.setXml(xml);
					}
				}
			} finally
			{
				NotifyUtil.closeAndCleanup(dataSet);
			}
		}
	}

	// Plans the pages of a catalog fetch for the session and turns them
	// into CatalogObjects one page at a time.
	private class CatalogPageFetch
	{
		/**
		 * The ISSESSIONCATALOG row that owns this fetch's pages; its unsaved state marks a new
		 * fetch.
		 */
		final NotifySessionCatalogRemote		sessionCatalog;
		private final PerformanceTimer			timerPageFormationFirst			= new PerformanceTimer(LOGGER, LogLevel.DEBUG, TimeUnit.MILLISECONDS,
				"Fetching/Forming Catalog page (first) into objects took %dms");
		private final PerformanceTimer			timerPageFormationSubsequent	= new PerformanceTimer(LOGGER, LogLevel.DEBUG, TimeUnit.MILLISECONDS,
				"Fetching/Forming Catalog page (subsequent) into objects took %dms");
		/**
		 * Read from a property defaulting to true; selects JDBC planning with delayed XML and the
		 * cached XML fill when pages are read.
		 */
		private final boolean					useCachedXml;
		private PerformanceTimer				timerPagePlanning				= new PerformanceTimer(LOGGER, LogLevel.DEBUG, TimeUnit.MILLISECONDS,
				"Partitioning/Planning Catalog pages took %dms (but this does not include the associated DB write)");

		/**
		 * Filters the session's SESSIONCATALOG relationship by notification and catalog and resets
		 * it so the new where clause is applied; if nothing matches, a row is added, which later
		 * makes newFetchSession true.
		 */
		CatalogPageFetch() throws RemoteException, MXException
		{
			final MboSetRemote sessionCatalogSet = notifySession.getMboSet("SESSIONCATALOG");
			final SqlFormat sqlfSessCat = new SqlFormat("notifynum = :1 and catalog = :2");
			sqlfSessCat.setObject(1, "ISSESSIONCATALOG", "NOTIFYNUM", notificationName);
			sqlfSessCat.setObject(2, "ISSESSIONCATALOG", "CATALOG", catalogName);

			sessionCatalogSet.setWhere(sqlfSessCat.format());
			sessionCatalogSet.reset();

			if (sessionCatalogSet.isEmpty())
			{
				this.sessionCatalog = (NotifySessionCatalogRemote) sessionCatalogSet.add();
				this.sessionCatalog.setValue("NOTIFYNUM", notificationName);
				this.sessionCatalog.setValue("CATALOG", catalogName);
			} else
			{
				this.sessionCatalog = (NotifySessionCatalogRemote) sessionCatalogSet.getMbo(0);
			}

			this.useCachedXml = PropUtils.getBooleanMaxProp("informer.catalog.xml.store", true);
		}

		boolean newFetchSession() throws RemoteException
		{
			// True only for a row added in the constructor and not yet saved, i.e. no saved page
			// plan exists.
			return sessionCatalog.toBeAdded();
		}

		/**
		 * Read the content of the next page after the declared sequence and form a CatalogObjects representation
		 *
		 * @return
		 *
		 * @throws RemoteException
		 * @throws MXException
		 */
		CatalogObjects getNextCatalogPage() throws RemoteException, MXException
		{
			// Select the next catalog page to send, and note whether
			// another one is waiting after it.

			MboSetRemote sessionCatPageSet = sessionCatalog.getMboSet("CATALOGPAGE");
			// Picks the page with the lowest SEQEND above the declared sequence; with pages ending
			// 50, 100 and 150 and a declared 50, the page ending 100 is served and more records
			// are reported because the page ending 150 follows.
			SqlFormat sqlf = new SqlFormat("seqend > :1");
			sqlf.setLong(1, declaredSequence);
			sessionCatPageSet.setWhere(sqlf.format());
			sessionCatPageSet.setOrderBy("seqend ASC");
			MboRemote catPage = sessionCatPageSet.getMbo(0);

			timerPageFormationSubsequent.start();
			CatalogObjects objects = deserializeCatPage(catPage);
			timerPageFormationSubsequent.stop();
			objects.setHasMoreRecords(sessionCatPageSet.getMbo(1) != null);
			return objects;
		}

		/**
		 * Decodes a page's CONTENT, or its pre-page's content when empty, into either a
		 * CatalogEntry list, which is turned into catalog objects, or a CatalogObjects instance
		 * used as is, then stamps page metadata onto the result.
		 */
		private CatalogObjects deserializeCatPage(MboRemote catPage) throws MXException, RemoteException
		{
			Object contentDataObj;
			try
			{
				String contentStr = catPage.getString("CONTENT");

				if (contentStr == null || contentStr.isEmpty())
					contentStr = catPage.getString("CATPREPAGE.CONTENT");

				final byte[] data = Base64.decodeBase64(contentStr);

				// Empty decoded content is reported with the notification number and catalog name.
				if (data.length == 0)
					throw new NotifyFault(String.format("Catalog page for %s:%s has no content", getProfileRO().getString("NOTIFYNUM"), getCatalog().getString("CATALOG")));

				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				ObjectInputStream in = new ObjectInputStream(bais);
				contentDataObj = in.readObject();
			} catch (IOException e)
			{
				throw new MXApplicationException("system", "error", e);
			} catch (ClassNotFoundException e)
			{
				throw new MXApplicationException("system", "error", e);
			}

			final CatalogObjects objects;
			if (contentDataObj instanceof List)
			{

				final List<CatalogEntry> entries = (List<CatalogEntry>) contentDataObj;

				final String objectName = catPage.getString("OBJECTNAME");
				// The object set uses the system user info set to the requested language, so
				// objects built from MBOs come out in that language.
				UserInfo userInfo = MXServer.getMXServer().getSystemUserInfo();
				userInfo.setLangCode(langCode);
				MboSetRemote objectSet = MXServer.getMXServer().getMboSet(objectName, userInfo);

				try
				{
					objects = new CatalogObjects();

					if (useCachedXml)
					{
						try
						{
							XMLPopulationStrategy fetchStrategy;
							// Oracle gets batched CLOB reads over JDBC; other databases get
							// per-row MBO lookups.
							if (DefaultDbAccessor.identifyMaximoDbType() == DbServerType.ORACLE)
							{
								fetchStrategy = new ClobFetchStrategy();
							} else
							{
								fetchStrategy = new MboRowwiseFetchStrategy();
							}
							fetchStrategy.fetchCatalogEntryXML(entries);
						} catch (MXException e)
						{
							LOGGER.error("Failure fetching cached XML", e);
						} catch (IOException e)
						{
							LOGGER.error("Failure fetching cached XML", e);
						} catch (SQLException e)
						{
							LOGGER.error("Failure fetching cached XML", e);
						}
					}

					final String[] attributes = ((CatalogRemote) getCatalog()).getAttributes();
					for (CatalogEntry entry : entries)
					{
						// Deleted records are sent with only id, delete flag and sequence.
						if (entry.isDelete())
						{
							objects.addObject(new CatalogObject(entry.getId(), true, entry.getSequence()));
							continue;
						}

						if (entry.hasXmlRepresentation())
						{
							try
							{
								final InformerObjectSerializer serializer = InformerObjectSerializer.getInstance();
								final CatalogObject catObj = (CatalogObject) serializer.deserialize(entry.getXml(), CatalogEntry.POLICY_UNMARSHALL_CATALOG_OBJECT);
								// The entry's sequence replaces whatever the cached XML carried.
								catObj.setSeqeunce(entry.getSequence());
								objects.addObject(catObj);
							} catch (JAXBException e)
							{
								throw new MXApplicationException("informer", "jaxberror", new Object[] { objectName, e.getMessage() }, e);
							} catch (XMLStreamException e)
							{
								throw new MXApplicationException("informer", "jaxberror", new Object[] { objectName, e.getMessage() }, e);
							}
							continue;
						}

						// Records no longer found by unique id are left off the page.
						final MboRemote catalogRecord = objectSet.getMboForUniqueId(entry.getId());
						if (catalogRecord != null)
							objects.addObject(new CatalogObject(catalogRecord, attributes, entry.getSequence(), langCode));
					}
				} finally
				{
					NotifyUtil.closeAndCleanup(objectSet);
				}
			} else
			{
				// Legacy case: data was already serialized as a CatalogObjects
				// instance
				objects = (CatalogObjects) contentDataObj;
			}
			objects.setName(catalogName);
			// Position is the page's PAGEEND, the running record count through this page, while
			// count is the session catalog's total.
			objects.setPosition(catPage.getInt("PAGEEND"));
			objects.setSequence(catPage.getLong("SEQEND"));
			objects.setPageNumber(catPage.getInt("PAGESEQ"));
			objects.setCount(sessionCatalog.getInt("COUNT"));
			return objects;
		}

		/**
		 * Plans the session catalog pages and returns the first one. Without a catalog device the
		 * pre-generated pages of the catalog are used; otherwise the catalog data after the declared
		 * sequence is split into pages of the given size.
		 *
		 * @param pagesize
		 * @param langCode
		 *
		 * @return
		 * @throws SQLException
		 */
		CatalogObjects generateCatalogPages(int pagesize, String langCode) throws RemoteException, MXException, SQLException
		{
			timerPagePlanning.start();
			// A catalog without an object name cannot be paged and raises missingCatalogObject.
			final String objectName = getCatalog().getString("OBJECTNAME");
			if (objectName == null || objectName.isEmpty())
				throw new MXApplicationException("informer", "missingCatalogObject");

			MboRemote firstPage = null; // to maintain a reference for return value

			MboSetRemote catalogPageSet = sessionCatalog.getMboSet("CATALOGPAGE");

			// Without a catalog device this is a full fetch (-1), otherwise an
			// increment from the declared sequence
			long seqIndex = (getCatalogDevice(false) == null ? -1 : declaredSequence);
			PageTool pageTool = new PageTool(objectName, sessionCatalog, seqIndex);

			// A full fetch uses the pre-generated pages of the catalog, if any
			if (seqIndex < 0)
			{
				// Selects the preload for this catalog revision and language that has no partition
				// name; without one, a full fetch plans no pages here and falls through to the
				// empty page below.
				SqlFormat sqlf = new SqlFormat(getCatalog(), "catalogid = :catalogid AND revision = :revision AND partitionname IS NULL AND langcode = :1");
				sqlf.setObject(1, "ISCATPRELOAD", "LANGCODE", langCode);
				MboSetRemote catPreloadSet = getCatalog().getMboSet("$catPreload", "ISCATPRELOAD", sqlf.format());
				catPreloadSet.reset();
				catPreloadSet.setFlag(MboConstants.DISCARDABLE, true);

				MboRemote preloadMbo = catPreloadSet.moveFirst();
				if (preloadMbo != null)
				{
					MboSetRemote catPrePageSet = preloadMbo.getMboSet("$catprepagefetch", "ISCATPREPAGE");
					// A full fetch takes every pre-page, whatever sequence the client declared.
					SqlFormat prePageWhere = new SqlFormat(preloadMbo, "preloaduid = :preloaduid AND seqend > :1");
					prePageWhere.setLong(1, seqIndex);

					catPrePageSet.setWhere(prePageWhere.format());
					catPrePageSet.reset();
					catPrePageSet.setOrderBy("seqend ASC");
					catPrePageSet.setFlag(MboConstants.DISCARDABLE, true);

					MboSetIterator catPageItr = new MboSetIterator(catPrePageSet);
					for (MboRemote catPage = catPageItr.moveFirst(); catPage != null; catPage = catPageItr.moveNext())
					{
						// Every session page copied from this preload carries the preload's
						// RECORDCOUNT as PAGECOUNT.
						int totalCount = preloadMbo.getInt("RECORDCOUNT");
						MboRemote sessionCatPage = pageTool.addPrePage(catPage, totalCount, objectName);
						if (firstPage == null)
							firstPage = sessionCatPage;
					}
				}
			} else if (useCachedXml)
			{
				// Reads only ids, sequences, scope flags and data ids over JDBC; the XML is
				// fetched later when each page is read. A row out of scope becomes a delete entry.
				final ConnectionKey key = MXServer.getMXServer().getDBManager().getSystemConnectionKey();
				final Connection c = MXServer.getMXServer().getDBManager().getConnection(key);
				PreparedStatement queueStatement = null;
				ResultSet rs = null;
				try
				{
					PerformanceTimer timer = new PerformanceTimer(LOGGER, LogLevel.DEBUG, TimeUnit.MILLISECONDS,
							"Fetching info from ISCATALOGDATA via JDBC, record via XML, delayed, took %dms");
					timer.start();

					SqlFormat sqlf = new SqlFormat(getCatalog(),
							"SELECT recordid, sequence, inscope, catalogdataid FROM iscatalogdata WHERE catalogid = :catalogid "
									+ " AND revision = :revision AND langcode = :1 AND mainrecord = :yes AND sequence > :2 ORDER BY sequence ASC");
					sqlf.setObject(1, "ISCATALOGDATA", "LANGCODE", langCode);
					sqlf.setLong(2, seqIndex);
					queueStatement = c.prepareStatement(sqlf.format());

					rs = queueStatement.executeQuery();

					final int colIdxRecordId = rs.findColumn("recordid");
					final int colIdxSeq = rs.findColumn("sequence");
					final int colIdxInScope = rs.findColumn("inscope");
					final int colIdxDataId = rs.findColumn("catalogdataid");

					int idxWithinPage = 0;
					while (rs.next())
					{
						pageTool.addTuple(rs.getLong(colIdxRecordId), rs.getLong(colIdxSeq), !rs.getBoolean(colIdxInScope), rs.getLong(colIdxDataId));

						// A page is flushed every pagesize entries; for 120 rows and a page size
						// of 50 this gives pages of 50 and 50 here and 20 from the remainder flush
						// below.
						if ((++idxWithinPage % pagesize) == 0 && idxWithinPage != 0)
						{
							final MboRemote page = pageTool.flushPage();
							idxWithinPage = 0;
							if (firstPage == null)
								firstPage = page;
						}
					}

					// Flushes the final partial page, if any.
					if (idxWithinPage > 0)
					{
						final MboRemote page = pageTool.flushPage();
						if (firstPage == null)
							firstPage = page;
					}

					timer.stop();
				} finally
				{
					// Closing and releasing failures are logged so they do not mask an exception
					// from the query.
					try
					{
						NotifyUtil.close(rs);
						NotifyUtil.close(queueStatement);
						MXServer.getMXServer().getDBManager().freeConnection(key);
					} catch (Throwable t)
					{
						LOGGER.warn(String.format("Failed to free DB connection key '%s'", key));
					}
				}
			} else
			{
				// Without cached XML, data is read through the catalog's CATALOGDATA relationship,
				// a delete is taken from the ACTION attribute, and entries carry no data id or
				// XML, so pages are built from MBOs when read.
				MboSetRemote set = getCatalog().getMboSet("CATALOGDATA");
				SqlFormat sqlf = new SqlFormat("langcode = :1 AND sequence > :2");
				sqlf.setObject(1, "ISCATALOGDATA", "LANGCODE", langCode);
				sqlf.setLong(2, seqIndex);
				set.setWhere(sqlf.format());
				set.setOrderBy("sequence ASC");
				set.setFlag(MboConstants.DISCARDABLE, true);

				int idxWithinPage = 0;
				MboSetIterator setItr = new MboSetIterator(set);
				PerformanceTimer timer = new PerformanceTimer(LOGGER, LogLevel.DEBUG, TimeUnit.MILLISECONDS,
						"Fetching info from ISCATALOGDATA via MBO, record via MBO, delayed, took %dms");
				timer.start();
				for (MboRemote mbo = setItr.moveFirst(); mbo != null; mbo = setItr.moveNext())
				{
					pageTool.addTuple(mbo.getLong("RECORDID"), mbo.getLong("SEQUENCE"),
							"delete".equalsIgnoreCase(mbo.getString("ACTION")));
					if ((++idxWithinPage % pagesize) == 0 && idxWithinPage != 0)
					{
						final MboRemote page = pageTool.flushPage();
						idxWithinPage = 0;
						if (firstPage == null)
							firstPage = page;
					}
				}
				if (idxWithinPage > 0)
				{
					final MboRemote page = pageTool.flushPage();
					if (firstPage == null)
						firstPage = page;
				}
				timer.stop();
			}

			// When no data was found, an empty page is still written so one can be returned; an
			// increment from 120 with nothing new yields a page whose range is 120 to 120.
			if (firstPage == null)
			{
				firstPage = pageTool.flushPage();
			}

			// finish must run before deserializeCatPage, which reads the session catalog's COUNT.
			pageTool.finish();

			timerPagePlanning.stop();

			timerPageFormationFirst.start();
			CatalogObjects objects = deserializeCatPage(firstPage);
			// More records are reported when the session's page set holds at least two pages.
			objects.setHasMoreRecords(catalogPageSet.getMbo(0) != null && catalogPageSet.getMbo(1) != null);
			timerPageFormationFirst.stop();
			return objects;
		}

		void cleanUpFetchSession() throws RemoteException, MXException
		{
			// Deleting the session catalog means the next request adds a new one and plans pages
			// afresh.
			sessionCatalog.delete();
		}
	}
}
