/*
 * Serves one page of catalog changes to a registered device as an XML string. The constructor
 * checks the language, resolves the cached catalog and normalizes the partition name. invoke then
 * finds the caller's ISSESSION row and checks that the device's ISCATALOGDEVICE record still
 * matches the catalog revision, language and partition. It calls formPage to read later
 * ISCATALOGDATA rows over JDBC and turn each into a CatalogObject. Finally it stores the page's
 * high sequence on the device, saves, optionally records the retrieval, and serializes the page.
 */
package com.vallezo.maximo.notify.requests;

import com.vallezo.maximo.notify.Catalog;
import com.vallezo.maximo.notify.CatalogEntry;
import com.vallezo.maximo.notify.NotificationEventListenerManager;
import com.vallezo.maximo.notify.NotifySessionRemote;
import com.vallezo.maximo.notify.err.NoSuchCatalogException;
import com.vallezo.maximo.notify.security.SessionInfo;
import com.vallezo.maximo.notify.util.CachedCatalog;
import com.vallezo.maximo.notify.util.IOUtils;
import com.vallezo.maximo.notify.util.InformerObjectSerializer;
import com.vallezo.maximo.notify.util.LogLevel;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyFault;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.util.PerformanceTimer;
import com.vallezo.maximo.notify.util.PropUtils;
import com.vallezo.maximo.notify.xml.CatalogObject;
import com.vallezo.maximo.notify.xml.CatalogStream;
import com.vallezo.maximo.util.MXServerFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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

/**
 * Logic to create a catalog delta result set. A catalog delta result set pulls data
 * from ISCATALOGDATA based on cached XML records in ISCATALOGDATA.
 * <p/>
 * When property 'informer.catalog.xml.store' is not true, the code checks for a
 * target object matching up with the recordId and object entity from the cached record.
 * If XML store is enabled, the XML is checked for, and if not available, the code
 * then fetches the record from the proper entity mbo set.
 */
public class CatalogDeltaRequest {
    public static final MXLogger LOGGER = NotifyConstants.INFORMER_LOGGER;
    /**
     * Unique id of the ISCATALOGDEVICE record that invoke looks up and validates; it is not a
     * DEVICEID value.
     */
    private final long declaredDeviceId;
    /**
     * Page size. Because formPage compares it with a counter that starts at 0, a count of 0
     * returns no objects but flags more to fetch when any row exists. A negative count never
     * matches, so every remaining row is returned.
     */
    private final int requestedCount;
    /**
     * Last sequence the device already holds; formPage reads only rows with a strictly greater
     * sequence and seeds the CatalogStream with it.
     */
    private final long declaredSequence;
    @NotNull
    private final String langCode;
    @NotNull
    private final SessionInfo session;
    /**
     * Read once per request object and defaults to true when the property is absent; false makes
     * every in-scope row load its mbo instead of parsing stored XML.
     */
    private final boolean useCachedXml = PropUtils.getBooleanMaxProp("informer.catalog.xml.store", true);
    @NotNull
    private final CachedCatalog cachedCatalog;
    @Nullable
    private final String partitionName;
    /**
     * Started once the JDBC connection is obtained and stopped after the last row is read, so it
     * times only the row loop of a successful formPage.
     */
    private PerformanceTimer timer = new PerformanceTimer(LOGGER, LogLevel.DEBUG, TimeUnit.MILLISECONDS,
            "Fetching info from ISCATALOGDATA via JDBC, record via XML, delayed, took %dms");

    /**
     * Validation runs in order: language first, then catalog lookup, so a request with both a bad
     * language and an unknown catalog reports the language.
     */
    public CatalogDeltaRequest(@NotNull String notificationName, @NotNull String catalogName,
                               @Nullable String partitionName, long deviceId, int count, long sequence,
                               @Nullable String langCode, @NotNull SessionInfo session) throws RemoteException, MXException {
        declaredDeviceId = deviceId;
        requestedCount = count;
        declaredSequence = sequence;
        // A null language is rejected here too, which lets later code compare langCode with equals
        // without a null check.
        if (langCode == null || !NotifyUtil.getLangCodes().contains(langCode)) {
            throw new MXApplicationException("informer", "invalidLanguage", new String[]{langCode});
        }
        this.langCode = langCode;
        this.session = session;
        try {
            // The lookup's checked exception is turned into an MXApplicationException carrying
            // both names as message arguments.
            cachedCatalog = NotificationEventListenerManager.CatalogCache.getCatalogOrThrow(notificationName, catalogName);
        } catch (NoSuchCatalogException e) {
            throw new MXApplicationException("informer", "noSuchCatalog", new String[]{notificationName, catalogName});
        }
        // A blank name is stored as null, which invoke treats as no partition
        // for a partitioned catalog.
        this.partitionName = partitionName == null || partitionName.trim().isEmpty() ? null : partitionName.trim();
    }

    /**
     * Gets the full string XML form out of ISCATALOGDATA.
     *
     * @param rs         ResultSet containing the JDBC ISCATALOGDATA record.
     * @param colIdxXml  the colum index of the "xml" column.
     * @param catDataId  ISCATALOGDATA record's id.
     * @return the cached XML, or null when the record has none or it could not be read.
     * @throws SQLException if the CLOB column cannot be read from the result set.
     */
    private static String fetchXml(ResultSet rs, int colIdxXml, long catDataId) throws SQLException {
        // A null CLOB and a blank CLOB both end in a null return, which formPage treats as the
        // signal to build the object from the live mbo.
        Clob xmlClob = rs.getClob(colIdxXml);
        String xml;
        if(xmlClob != null) {
            try {
                StringWriter writer = new StringWriter();
                try {
                    // Copies the character stream into memory in chunks of 4096 characters, so the
                    // whole XML document is held as one String.
                    IOUtils.streamCopy(xmlClob.getCharacterStream(), writer, 4096);
                    xml = writer.toString();
                } catch (IOException e) {
                    LOGGER.error("Failure reading from ISCATALOGDATA XML stream.");
                    xml = null;
                }
            } finally {
                // Freeing runs even when reading failed, and no error from free replaces the value
                // already in xml.
                try {
                    xmlClob.free();
                } catch(SQLFeatureNotSupportedException|UnsupportedOperationException|AbstractMethodError e) {
                    // No-op
                } catch(Throwable t) {
                    // All others are anything else from the JDBC API, be it an Error or not, warn and move along.
                    LOGGER.warn(String.format("Failed to free CLOB for column '%s' on ISCATALOGDATA row '%d'", "xml", catDataId), t);
                }
            }
            // Whitespace-only XML counts as missing, e.g. a CLOB holding "  " yields null.
            if(xml == null || xml.trim().length() == 0) {
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("ISCATALOGDATA record %d has no cached XML", catDataId));
                }
                xml = null;
            }
        } else { // xmlClob == null
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("ISCATALOGDATA record %d has no cached XML", catDataId));
            }
            xml = null;
        }
        return xml;
    }

    /**
     * Returns the serialized page and, as a side effect, advances the device's stored SEQUENCE to
     * the page's high sequence number, so the next call continues after this page.
     */
    public String invoke() throws NotifyFault, RemoteException, MXException, SQLException {
        MboSetRemote sessionSet = null;
        try {
            // The session and device lookups run as the system user, not as the remote caller.
            UserInfo userInfo = MXServer.getMXServer().getSystemUserInfo();
            sessionSet = MXServer.getMXServer().getMboSet("ISSESSION", userInfo);
            SqlFormat sqlf = new SqlFormat("sessionkey = :1");
            sqlf.setObject(1, "ISSESSION", "SESSIONKEY", session.getSessionKey());
            sessionSet.setWhere(sqlf.format());
            // getMbo(0) yields null when no ISSESSION row has the key, which the next check turns
            // into a fault naming the key.
            NotifySessionRemote notifySession = (NotifySessionRemote) sessionSet.getMbo(0);
            if(notifySession == null) {
                throw new NotifyFault(String.format("Session %1$s was not found.", session.getSessionKey()));
            }
            // A partitioned catalog has no full partition, so a partition name is required
            if(cachedCatalog.partitionType == Catalog.PartitionType.PARTITIONED && (partitionName == null || partitionName.isEmpty())) {
                throw new NotifyFault(String.format("There is no full catalog partition for catalog %s:%s.",
                        cachedCatalog.notifyNum, cachedCatalog.catalogName));
            }
            // Now verify the ISCATALOGDEVICE record exists and is legit.
            MboSetRemote catDeviceSet = notifySession.getMboSet("$catalogdevice", "ISCATALOGDEVICE");
            // A null result means the declared id is not among the session's catalog devices, and
            // the client must start again from a new baseline.
            MboRemote catalogDevice = catDeviceSet.getMboForUniqueId(declaredDeviceId);
            if(catalogDevice == null) {
                throw new NotifyFault("[informer:newCatalogBaselineRequired]");
            } else {
                // Any mismatch in revision, language or partition gets the same baseline fault, so
                // deltas are never sent against a different baseline. For example, a device stored
                // at revision 4 asking after the catalog moved to revision 5 is refused.
                if(catalogDevice.getLong("REVISION") != cachedCatalog.catalogRevision) {
                    throw new NotifyFault("[informer:newCatalogBaselineRequired]");
                } else if(!catalogDevice.getString("LANGCODE").equals(langCode)) {
                    throw new NotifyFault("[informer:newCatalogBaselineRequired]");
                } else if(catalogDevice.isNull("PARTITIONNAME")) {
                    if(partitionName != null) {
                        throw new NotifyFault("[informer:newCatalogBaselineRequired]");
                    } // else valid
                } else if(!catalogDevice.getString("PARTITIONNAME").equals(partitionName)) {
                    throw new NotifyFault("[informer:newCatalogBaselineRequired]");
                } // else valid
            }
            // The page is built before the device is touched, so a failure while reading rows
            // leaves the stored SEQUENCE unchanged.
            CatalogStream objects = formPage(userInfo);
            // The stream's high sequence number becomes the device's new starting point.
            catalogDevice.setValue("SEQUENCE", objects.getHighSeqNum());
            catalogDevice.setValue("UPDATED", MXServerFactory.getMXServer().getDate());
            // catalogDevice was reached through notifySession, so saving sessionSet writes the new
            // SEQUENCE and UPDATED values along with it.
            sessionSet.save();
            // Tracking runs after the save and copies the SEQUENCE just set above.
            doTracking(catalogDevice, userInfo);
            try {
                return InformerObjectSerializer.getInstance().serialize(objects, InformerObjectSerializer.MARSHAL_PPRINT_STRIPCONTROL);
            } catch (JAXBException e) {
                throw new MXApplicationException("informer", "jaxberror", new String[] { "Catalog", e.getMessage() }, e);
            }
        } finally {
            // The session set is released on every path, including the faults thrown above.
            NotifyUtil.closeAndCleanup(sessionSet);
        }
    }

    @NotNull
    CatalogStream formPage(UserInfo userInfo) throws RemoteException, MXException, SQLException {
        CatalogStream payload = new CatalogStream(declaredSequence);
        PreparedStatement catDataFetchStmt = null;
        ResultSet rs = null;
        MboSetRemote objectSet = null;
        ConnectionKey key = userInfo.getConnectionKey();
        try {
            Connection connection = MXServer.getMXServer().getDBManager().getConnection(key);
            timer.start();
            payload.setName(cachedCatalog.catalogName);
            payload.setPartition(partitionName);
            // Read the cached catalog data records with sequence ids greater than our declared sequence in a specific order
            SqlFormat sqlf;
            // Without a partition only rows flagged as main records are read; with a partition the
            // rows are filtered by partition name instead.
            if(partitionName == null) {
                sqlf = new SqlFormat(
                        "SELECT recordid, sequence, inscope, catalogdataid, xml " +
                                "FROM iscatalogdata " +
                                "WHERE catalogid = :1 " +
                                "AND revision = :2 " +
                                "AND mainrecord = :yes " +
                                "AND langcode = :3 " +
                                "AND sequence > :4 " +
                                "ORDER BY sequence ASC");
                sqlf.setLong(1, cachedCatalog.catalogId);
                sqlf.setLong(2, cachedCatalog.catalogRevision);
                sqlf.setObject(3, "ISCATALOGDATA", "LANGCODE", langCode);
                sqlf.setLong(4, declaredSequence);
            } else {
                sqlf = new SqlFormat(
                        "SELECT recordid, sequence, inscope, catalogdataid, xml " +
                                "FROM iscatalogdata " +
                                "WHERE catalogid = :1 " +
                                "AND revision = :2 " +
                                "AND partitionname = :3 " +
                                "AND langcode = :4 " +
                                "AND sequence > :5 " +
                                "ORDER BY sequence ASC");
                sqlf.setLong(1, cachedCatalog.catalogId);
                sqlf.setLong(2, cachedCatalog.catalogRevision);
                sqlf.setObject(3, "ISCATALOGDATA", "PARTITIONNAME", partitionName);
                sqlf.setObject(4, "ISCATALOGDATA", "LANGCODE", langCode);
                sqlf.setLong(5, declaredSequence);
            }
            // format() places the bound values into the SQL text, so the prepared statement
            // carries no parameters of its own.
            catDataFetchStmt = connection.prepareStatement(sqlf.format());
            rs = catDataFetchStmt.executeQuery();
            // Column indexes are resolved once so the loop reads by position.
            int colIdxRecordId = rs.findColumn("recordid");
            int colIdxSeq = rs.findColumn("sequence");
            int colIdxInScope = rs.findColumn("inscope");
            int colIdxDataId = rs.findColumn("catalogdataid");
            int colIdxXml = rs.findColumn("xml");
            int idxWithinPage = 0;
            while(rs.next()) {
                // The check comes before reading the row, so the first row beyond the page is only
                // used to detect more data. With a count of 2 and three rows, the first two are
                // added. The third sets moreToFetch and stops without being added, so a later
                // request past the high sequence picks it up.
                if(idxWithinPage == requestedCount) {
                    payload.setMoreToFetch(true);
                    break;
                }
                idxWithinPage++;
                boolean inScope = rs.getBoolean(colIdxInScope);
                long catDataId = rs.getLong(colIdxDataId);
                long seqNum = rs.getLong(colIdxSeq);
                long recordId = rs.getLong(colIdxRecordId);
                // An out-of-scope row becomes a bare marker holding only its record id and
                // sequence; its XML is never read.
                if(!inScope) {
                    payload.addObject(new CatalogObject(recordId, true, seqNum));
                } else {
                    String xml = useCachedXml ? fetchXml(rs, colIdxXml, catDataId) : null;
                    if(xml != null) {
                        // Use cached XML
                        try {
                            InformerObjectSerializer serializer = InformerObjectSerializer.getInstance();
                            CatalogObject catObj = (CatalogObject) serializer.deserialize(xml, CatalogEntry.POLICY_UNMARSHALL_CATALOG_OBJECT);
                            // The row's sequence replaces whatever the cached XML held, so objects
                            // carry the current sequence.
                            catObj.setSeqeunce(seqNum);
                            payload.addObject(catObj);
                        } catch (JAXBException e) {
                            throw new MXApplicationException("informer", "jaxberror", new Object[] { cachedCatalog.objectName, e.getMessage() }, e);
                        } catch (XMLStreamException e) {
                            throw new MXApplicationException("informer", "jaxberror", new Object[] { cachedCatalog.objectName, e.getMessage() }, e);
                        }
                    } else {
                        if(LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("ISCATALOGDATA evaluating ISCATALOGDATA record %d inline (no cached XML)", catDataId));
                        }
                        // The mbo set is created lazily on the first row without usable XML and
                        // reused for every later one.
                        if(objectSet == null) {
                            // The alias is the caller's own UserInfo, so the language code set
                            // here stays on it for any later use of userInfo, such as doTracking.
                            UserInfo langSetUserInfo = userInfo;
                            langSetUserInfo.setLangCode(langCode);
                            objectSet = MXServer.getMXServer().getMboSet(cachedCatalog.objectName, langSetUserInfo);
                            // Mbo set flag DISCARDABLE
                            objectSet.setFlag(MboConstants.DISCARDABLE, true);
                        }
                        payload.addObject(new CatalogObject(objectSet.getMboForUniqueId(recordId), cachedCatalog.attributes, seqNum, langCode));
                    }
                } // else inScope
            } // read while
            timer.stop();
            return payload;
        } finally {
            // Closing runs in reverse order of acquisition, and the connection is freed last under
            // the same key used to obtain it.
            try {
                NotifyUtil.close(objectSet);
                NotifyUtil.close(rs);
                NotifyUtil.close(catDataFetchStmt);
                MXServer.getMXServer().getDBManager().freeConnection(key);
            } catch(Throwable t) {
                LOGGER.warn(String.format("Failed to free DB connection key '%s'", key));
            }
        }
    }

    /**
     * Adds one ISRETRIEVALTRACKING row per served page, and only when retrieval tracking is
     * enabled. The values come from the device record and its CATALOG and DEVICE relationships.
     */
    private void doTracking(MboRemote catalogDevice, UserInfo userInfo) throws MXException, RemoteException {
        if(!NotifyUtil.isTrackingRetrieval()) {
            return;
        }
        MboSetRemote retrievalSet = null;
        try {
            retrievalSet = MXServer.getMXServer().getMboSet("ISRETRIEVALTRACKING", userInfo);
            MboRemote retrieval = retrievalSet.add();
            retrieval.setValue("CATALOGID", catalogDevice.getLong("CATALOGID"));
            // The sequence is copied as a string, taken from the value invoke just set on the
            // device.
            retrieval.setValue("SEQUENCE", catalogDevice.getString("SEQUENCE"));
            retrieval.setValue("NOTIFYID", catalogDevice.getLong("CATALOG.NOTIFYID"));
            retrieval.setValue("RETRIEVALDATE", MXServer.getMXServer().getDate());
            retrieval.setValue("DEVICEID", catalogDevice.getLong("DEVICE.DEVICEID"));
            retrievalSet.save();
        } finally {
            // The tracking set is released even when add or save throws.
            NotifyUtil.closeAndCleanup(retrievalSet);
        }
    }

}
