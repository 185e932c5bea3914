/*
 * Serves one page of a precomputed catalog preload to a device session and, once the last page is
 * served, records which catalog revision and sequence the device now holds. The constructor
 * resolves the catalog from the listener manager's cache. invoke then loads the session by key,
 * validates the language and partition, and calls fetchNextPrepage, which picks the first stored
 * page past the caller's sequence and deserializes it through deserializeCatPage. When no further
 * page remains, invoke replaces the device's catalog-device row and optionally adds a
 * retrieval-tracking row before returning the page as XML.
 */
package com.vallezo.maximo.notify.requests;

import com.vallezo.maximo.notify.Catalog;
import com.vallezo.maximo.notify.NotificationEventListenerManager;
import com.vallezo.maximo.notify.NotifySessionRemote;
import com.vallezo.maximo.notify.err.NoSuchCatalogException;
import com.vallezo.maximo.notify.security.SessionInfo;
import com.vallezo.maximo.notify.util.CachedCatalog;
import com.vallezo.maximo.notify.util.NotifyFault;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.util.codec.Base64;
import com.vallezo.maximo.notify.xml.CatalogObjects;
import com.vallezo.maximo.notify.xml.NotifyXMLUtils;
import com.vallezo.maximo.util.MXServerFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.rmi.RemoteException;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * One instance handles one request. notifySession is set by invoke and read by fetchNextPrepage,
 * so that method only works after invoke has loaded the session.
 */
public class CatalogPreloadRequest {
  private final CachedCatalog cachedCatalog;
  /**
   * Last sequence the client already holds. Pages are chosen by seqend strictly greater than it,
   * and a negative value is reported as 0 when no page is found.
   */
  private final long declaredSequence;
  @Nullable private final String partitionName;
  private final String langCode;
  @NotNull private final SessionInfo session;
  private NotifySessionRemote notifySession;

  public CatalogPreloadRequest(
      String notificationName,
      String catalogName,
      long sequence,
      @Nullable String partitionName,
      @NotNull String langCode,
      @NotNull SessionInfo session)
      throws RemoteException, MXException {
    this.declaredSequence = (sequence);
    // Trimmed but not converted to null, so a blank name becomes "" and takes the partitionname =
    // :n query branches rather than the IS NULL ones.
    this.partitionName = partitionName == null ? null : partitionName.trim();
    this.langCode = langCode;
    this.session = session;
    try {
      cachedCatalog =
          NotificationEventListenerManager.CatalogCache.getCatalogOrThrow(
              notificationName, catalogName);
    } catch (NoSuchCatalogException e) {
      // An unknown notification/catalog pair surfaces as the informer noSuchCatalog message, with
      // both names as arguments.
      String[] args = {notificationName, catalogName};
      throw new MXApplicationException("informer", "noSuchCatalog", args);
    }
  }

  public String invoke() throws NotifyFault, RemoteException, MXException, SQLException {

    MboSetRemote sessionSet = null;
    try {
      // The session lookup runs as the system user, not as the caller.
      UserInfo userInfo = MXServer.getMXServer().getSystemUserInfo();
      sessionSet = MXServer.getMXServer().getMboSet("ISSESSION", userInfo);
      SqlFormat sqlf = new SqlFormat("sessionkey = :1");
      sqlf.setObject(1, "ISSESSION", "SESSIONKEY", session.getSessionKey());
      sessionSet.setWhere(sqlf.format());

      // getMbo(0) yields null when no row matches the key, and that case is reported as a
      // NotifyFault.
      notifySession = (NotifySessionRemote) sessionSet.getMbo(0);
      if (notifySession == null) {
        throw new NotifyFault(String.format("Session %1$s was not found.", session.getSessionKey()));
      }

      // The language must be one of NotifyUtil's known language codes; this is checked only after
      // the session is found.
      if (!NotifyUtil.getLangCodes().contains(langCode)) {
        String[] args = {langCode};
        throw new MXApplicationException("informer", "invalidLanguage", args);
      }

      // A partitioned catalog has no whole-catalog preload, so a missing or empty partition name
      // is rejected before any page lookup.
      if (cachedCatalog.partitionType == Catalog.PartitionType.PARTITIONED
          && (partitionName == null || partitionName.isEmpty())) {
        throw new NotifyFault(
            String.format(
                "There is no full catalog partition for catalog %s:%s.",
                cachedCatalog.notifyNum, cachedCatalog.catalogName));
      }
      CatalogObjects co = fetchNextPrepage();
      // The device's catalog-device row is written only when the returned page is the last one.
      // Intermediate pages leave it untouched, and the client continues by sending back the
      // returned sequence.
      if (!co.isHasMoreRecords()) {
        final SqlFormat catalogDeviceWhere;
        if (partitionName != null) {
          catalogDeviceWhere =
              new SqlFormat(
                  notifySession,
                  "devicekey = :deviceid AND catalogid = :1 AND partitionname = :2");
          catalogDeviceWhere.setLong(1, cachedCatalog.catalogId);
          catalogDeviceWhere.setObject(2, "ISCATALOGDEVICE", "PARTITIONNAME", partitionName);
        } else {
          catalogDeviceWhere =
              new SqlFormat(
                  notifySession,
                  "devicekey = :deviceid AND catalogid = :1 AND partitionname IS NULL");
          catalogDeviceWhere.setLong(1, cachedCatalog.catalogId);
        }

        MboSetRemote catDeviceSet =
            notifySession.getMboSet("$catalogdevice", "ISCATALOGDEVICE", catalogDeviceWhere.format());
        // Existing rows for this device, catalog and partition are deleted first, so the device
        // keeps a single row carrying the newest revision, language and sequence.
        catDeviceSet.deleteAll();
        MboRemote catalogdevice = catDeviceSet.add();
        catalogdevice.setValue("CATALOGID", cachedCatalog.catalogId);
        catalogdevice.setValue("REVISION", cachedCatalog.catalogRevision);
        if (partitionName == null) {
          catalogdevice.setValueNull("PARTITIONNAME");
        } else {
          catalogdevice.setValue("PARTITIONNAME", partitionName);
        }
        catalogdevice.setValue("LANGCODE", langCode);
        catalogdevice.setValue("DEVICEKEY", notifySession.getLong("DEVICEID"));
        // Stores the SEQEND of the final page, or the clamped declared sequence when no page was
        // found.
        catalogdevice.setValue("SEQUENCE", co.getSequence());
        catalogdevice.setValue("UPDATED", MXServerFactory.getMXServer().getDate());

        // The new row's unique id is copied into the response as its device id.
        co.setDeviceId(catalogdevice.getUniqueIDValue());
        doTracking(catalogdevice, userInfo);
      }
      // The XML is built before save, so a failure while building it leaves the catalog-device
      // changes unsaved.
      String response = NotifyXMLUtils.getCatalog(co);
      sessionSet.save();
      return response;
    } finally {
      // Runs on every path, including the fault thrown when the session is missing.
      NotifyUtil.closeAndCleanup(sessionSet);
    }
  }

  /**
   * Finds the preload header for the catalog's current revision, partition and language, then
   * takes the first page whose seqend exceeds declaredSequence, in ascending seqend order.
   * Example: with declaredSequence 100 and pages ending at 50, 120 and 200, the page ending at 120
   * is returned with hasMoreRecords true. With declaredSequence 200, no page qualifies and an
   * empty response comes back.
   */
  @NotNull
  private CatalogObjects fetchNextPrepage() throws RemoteException, MXException {
    CatalogObjects co;
    MboSetRemote catPreloadSet = notifySession.getMboSet("$catpreloadfetch", "ISCATPRELOAD");
    final SqlFormat sqlf;
    if (partitionName == null) {
      sqlf =
          new SqlFormat(
              "catalogid = :1 AND revision = :2 AND partitionname IS NULL AND langcode = :3");
      sqlf.setLong(1, cachedCatalog.catalogId);
      sqlf.setLong(2, cachedCatalog.catalogRevision);
      sqlf.setObject(3, "ISCATPRELOAD", "LANGCODE", langCode);
    } else {
      sqlf =
          new SqlFormat(
              "catalogid = :1 AND revision = :2 AND partitionname = :3 AND langcode = :4");
      sqlf.setLong(1, cachedCatalog.catalogId);
      sqlf.setLong(2, cachedCatalog.catalogRevision);
      sqlf.setObject(3, "ISCATPRELOAD", "PARTITIONNAME", partitionName);
      sqlf.setObject(4, "ISCATPRELOAD", "LANGCODE", langCode);
    }
    catPreloadSet.setWhere(sqlf.format());
    // reset applies the new where clause before moveFirst reads the set.
    catPreloadSet.reset();
    catPreloadSet.setFlag(MboConstants.DISCARDABLE, true);

    MboRemote preloadMbo = catPreloadSet.moveFirst();
    if (preloadMbo != null) {
      MboSetRemote catPrePageSet = notifySession.getMboSet("$catprepagefetch", "ISCATPREPAGE");
      SqlFormat prePageWhere = new SqlFormat(preloadMbo, "preloaduid = :preloaduid AND seqend > :1");
      prePageWhere.setLong(1, declaredSequence);
      catPrePageSet.setWhere(prePageWhere.format());
      catPrePageSet.reset();
      catPrePageSet.setOrderBy("seqend ASC");
      catPrePageSet.setFlag(MboConstants.DISCARDABLE, true);
      if (catPrePageSet.isEmpty()) {
        co = emptyResponse();
      } else {
        co = deserializeCatPage(catPrePageSet.getMbo(0), preloadMbo.getInt("RECORDCOUNT"));
        // More records exist only when a second qualifying page follows the one being returned.
        co.setHasMoreRecords(catPrePageSet.getMbo(0) != null && catPrePageSet.getMbo(1) != null);
      }
    } else {
      co = emptyResponse();
    }
    return co;
  }

  /**
   * Builds a zero-count, last-page response. Math.max turns a declared sequence of -1 into 0.
   */
  @NotNull
  private CatalogObjects emptyResponse() {
    CatalogObjects co;
    co = new CatalogObjects();
    co.setPartition(partitionName);
    co.setName(cachedCatalog.catalogName);
    co.setSequence(Math.max(declaredSequence, 0));
    co.setPageNumber(0);
    co.setCount(0);
    co.setPosition(0);
    co.setHasMoreRecords(false);
    return co;
  }

  /**
   * Decodes the page's Base64 CONTENT, reads one serialized Java object from it and casts it to
   * CatalogObjects. It then overwrites name, position, sequence and page number from the page row,
   * and count from the preload header's RECORDCOUNT. Blank content, or content that decodes to no
   * bytes, raises a NotifyFault. Read failures become the system error message, and an object of
   * another type fails with ClassCastException.
   */
  private CatalogObjects deserializeCatPage(final MboRemote catPage, int totalCount)
      throws MXException, RemoteException {
    Object contentDataObj;
    try {
      String contentStr = catPage.getString("CONTENT");

      if (contentStr == null || contentStr.trim().isEmpty()) {
        throw new NotifyFault(
            String.format(
                "Catalog page for %s:%s has no content",
                cachedCatalog.notifyNum, cachedCatalog.catalogName));
      }

      byte[] data = Base64.decodeBase64(contentStr);
      if (data.length == 0) {
        throw new NotifyFault(
            String.format(
                "Catalog page for %s:%s has no content",
                cachedCatalog.notifyNum, cachedCatalog.catalogName));
      }

      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      ObjectInputStream in = new ObjectInputStream(bais);
      contentDataObj = in.readObject();
    } catch (ClassNotFoundException | IOException e) {
      throw new psdi.util.MXApplicationException("system", "error", e);
    }

    CatalogObjects objects = (CatalogObjects) contentDataObj;
    objects.setName(cachedCatalog.catalogName);
    objects.setPosition(catPage.getInt("PAGEEND"));
    objects.setSequence(catPage.getLong("SEQEND"));
    objects.setPageNumber(catPage.getInt("PAGESEQ"));
    objects.setCount(totalCount);
    return objects;
  }

  /**
   * Adds and saves one ISRETRIEVALTRACKING row, but only when retrieval tracking is enabled. It
   * uses its own set and save, so the row is stored independently of the later session save in
   * invoke. NOTIFYID and DEVICEID are read through the catalogdevice row's CATALOG and DEVICE
   * relationships.
   */
  private void doTracking(MboRemote catalogdevice, UserInfo userInfo)
      throws MXException, RemoteException {
    if (!NotifyUtil.isTrackingRetrieval()) {
      return;
    }

    MboSetRemote retrievalSet =
        MXServer.getMXServer().getMboSet("ISRETRIEVALTRACKING", userInfo);
    try {
      MboRemote retrieval = retrievalSet.add();
      retrieval.setValue("CATALOGID", catalogdevice.getLong("CATALOGID"));
      retrieval.setValue("SEQUENCE", catalogdevice.getString("SEQUENCE"));
      retrieval.setValue("NOTIFYID", catalogdevice.getLong("CATALOG.NOTIFYID"));
      retrieval.setValue("RETRIEVALDATE", MXServer.getMXServer().getDate());
      retrieval.setValue("DEVICEID", catalogdevice.getLong("DEVICE.DEVICEID"));
      retrievalSet.save();
    } finally {
      NotifyUtil.closeAndCleanup(retrievalSet);
    }
  }
}
