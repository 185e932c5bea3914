/*
 * Brings the ISCATALOGDATA rows for one record, one catalog revision and one language in line with
 * the record's current state. After initialize stores the context and job spec, invoke() loads the
 * record by its unique id and hands it to invoke(data), which can also be called directly with a
 * record that is already loaded. invoke(data) checks that the catalog revision is cached and the
 * language is enabled, then takes one of three paths. A missing or out-of-scope record marks rows
 * out of scope; during initialization it inserts a row or posts a partial reconcile; otherwise it
 * updates the row for the record's partition and retires rows of other partitions. Rows hold a
 * Base64 MD5 hash of the serialized record and, when informer.catalog.xml.store allows, its XML
 * without the declaration, and every change is saved once at the end.
 */
package com.vallezo.maximo.notify.queue.catalog;

import com.vallezo.maximo.notify.Catalog;
import com.vallezo.maximo.notify.NotificationEventListenerManager;
import com.vallezo.maximo.notify.err.InformerConfException;
import com.vallezo.maximo.notify.err.NoSuchCatalogException;
import com.vallezo.maximo.notify.util.CachedCatalog;
import com.vallezo.maximo.notify.util.InformerObjectSerializer;
import com.vallezo.maximo.notify.util.MboUtil;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.util.PropUtils;
import com.vallezo.maximo.notify.util.StringUtils;
import com.vallezo.maximo.notify.util.codec.Base64;
import com.vallezo.maximo.notify.xml.CatalogObject;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

public class JobEvalImpl implements JobEval {
	public static final MXLogger LOGGER = NotifyConstants.INFORMER_CRQP_LOGGER;
	/**
	 * Anchored at the start and greedy within one line, so for "<?xml version="1.0"?><a/>" it
	 * matches through the last "?>" on that first line.
	 */
	protected static final Pattern PATTERN_XML_HEADER = Pattern.compile("^<\\?xml.*\\?>");
	/**
	 * Each thread lazily gets its own MD5 digest in calculateHash, so concurrent evaluations never
	 * share a digest's internal state.
	 */
	private static ThreadLocal<MessageDigest> threadLocalMessageDigest = new ThreadLocal<MessageDigest>();

	/**
	 * Both fields are set only by initialize; the invoke methods throw InformerConfException while
	 * params is null, and evalContext supplies the UserInfo for every set they open.
	 */
	protected JobSpecEval params;
	protected EvalContext evalContext;
	
	@Override
	public void initialize(EvalContext evalContext, JobSpecEval params) {
		this.evalContext = evalContext;
		this.params = params;
	}

	/**
	 * Resolves params.recordid in the catalog's object set and delegates to invoke(data); the set
	 * is closed in finally even when evaluation throws.
	 */
	@Override
	public void invoke() throws MXException, RemoteException {
		if (params == null) {
			throw new InformerConfException(String.format("Parameters were not set. Use %s.initialize(JobEvalParams)", JobEval.class));
		}
		
		UserInfo languageSpeceficUserInfo = evalContext.getUserInfo();
		// The job's language is set on the context's UserInfo before the set is opened, so the
		// record is read in that language.
		languageSpeceficUserInfo.setLangCode(params.langCode);
		MboSetRemote dataSet = MXServer.getMXServer().getMboSet(params.getCatalogObjectName(), languageSpeceficUserInfo);
			
		try{
			// A null result is handled by invoke(data) as a deleted record.
			MboRemote data = dataSet.getMboForUniqueId(params.recordid);
			invoke(data);
		} finally{
			NotifyUtil.closeAndCleanup(dataSet);
		}
	}
	
	@Override
	public void invoke(@Nullable MboRemote data) throws MXException, RemoteException {
		if (params == null) {
			throw new InformerConfException(String.format("Parameters were not set. Use %s.initialize(JobEvalParams)", JobEval.class));
		}
		
		// First check for catalog existence. If not found, we're done.
		try {
			// Only existence matters here; the cached catalog is fetched again in getDataPayload
			// and isInCatalog.
			NotificationEventListenerManager.CatalogCache.getCatalogOrThrow(params.catalogid, params.revision);
		} catch (NoSuchCatalogException e) {
			LOGGER.warn(String.format("Evaluation job %1$s is no-op because no Catalog with ID %2$d and Revision %3$d was found.",
						params, params.catalogid, params.revision));
			return;
		}
		
		// Check LANGCODE
		if (!NotifyUtil.getLangCodes().contains(params.langCode)) {
			LOGGER.warn("Evaluation job " + params + " is no-op because support for '" + params.langCode + "' is not enabled");
			return;
		}
		
		// XML storage defaults to on when the property is not set.
		boolean storeXml = PropUtils.getBooleanMaxProp("informer.catalog.xml.store", true);
		// Every branch below either narrows this set with setWhere or adds to it, so the single
		// save at the end persists whichever branch ran.
		MboSetRemote catalogDataSet = MXServer.getMXServer().getMboSet("ISCATALOGDATA", evalContext.getUserInfo());
		
		try{
			// ----- Evaluation. We save changes after the if-else statement.
			if (data == null || data.toBeDeleted()) {
				deleteExistingEntries(catalogDataSet);
			} else if (evalContext.hasFlag(EvalFlags.INITIALIZATION)) {
				// Special case when executed from JobInit.
				String serializedObject = getDataPayload(data, params);
				String partition = determinePartition(data);
				
				// Skip when a partitioned catalog yields no partition.
				if(params.getCatalogInfo().partitionType != Catalog.PartitionType.PARTITIONED || (partition != null && !partition.isEmpty())) {
					// Uses its own set opened with the system UserInfo rather than catalogDataSet,
					// so the check looks at stored rows only.
					if(catalogRecordExists(partition)) {
						//If we find a record this is actually a partial reconciliation job being posted.
						LOGGER.warn(String.format("ISCATALOGDATA record already exists for (%s %d for Profile %d, Catalog %d).  Posting a reconciliation job.",params.getCatalogObjectName(),params.recordid, params.getNotifyId(), params.catalogId));
						// Builds a clause that selects just this record by its unique id; the
						// partial reconcile job then re-evaluates that record outside
						// initialization.
						SqlFormat sf = new SqlFormat(data.getUniqueIDName() + " = :1");
						sf.setLong(1, data.getUniqueIDValue());
						
						EvalContext context = new EvalContext();
						JobDispatcher jobDispatcher = JobConfig.getJobDispatcher();
						// The reconcile spec keeps this job's catalog and revision, but runs under
						// a fresh EvalContext, so the INITIALIZATION flag is not carried over.
						JobPartialReconcile.JobSpecPartialReconcile jobSpec = new JobPartialReconcile.JobSpecPartialReconcile(params.catalogId, params.revision, sf.format());
						
						jobDispatcher.doPartialReconcile(context, jobSpec);
					} else{
						//Create a new record
						createNewEntry(catalogDataSet, serializedObject, partition, storeXml);
					}
				}
			} else if (isInCatalog(data, params.catalogId, params.revision)) {
				String serializedObject = getDataPayload(data, params );
				String partition = determinePartition(data);
				boolean existingEntryForPartitionUpdated = false;
				
				// Matches this record's rows in every partition and regardless of INSCOPE, so the
				// loop below can both update and retire rows.
				SqlFormat sqlf = new SqlFormat("catalogid = :1 AND revision = :2 AND langcode = :3 AND recordid = :4");
				sqlf.setLong(1, params.catalogId);
				sqlf.setLong(2, params.revision);
				sqlf.setObject(3, "ISCATALOGDATA", "LANGCODE",  params.langCode);
				sqlf.setLong(4, params.recordid);
				catalogDataSet.setWhere(sqlf.format());
				
				for (MboRemote mbo = catalogDataSet.moveFirst(); mbo != null; mbo = catalogDataSet.moveNext()) {
					// With XML storage off, stale XML is cleared from every row, including rows
					// the hash check leaves unchanged.
					if (!storeXml && !mbo.isNull("XML")) {
						mbo.setValueNull("XML");
					}
					
					// Only the row whose PARTITIONNAME equals the current partition is refreshed;
					// XML is rewritten only when the hash differs, so an unchanged payload leaves
					// HASH and XML as they are.
					if(partitionMatches(mbo, partition)){
						String hash = calculateHash(serializedObject);
						if (!hash.equals(mbo.getString("HASH"))) {
							mbo.setValue("HASH", hash);
							if (storeXml) {
								mbo.setValue("XML", stripXmlHeader(serializedObject));
							}
						}
						mbo.setValue("MAINRECORD", true);
						mbo.setValue("INSCOPE", true);
						existingEntryForPartitionUpdated = true;
					}else{
						// Rows for other partitions that are still in scope are retired. Example:
						// a record moving from partition A to B sets A's row to INSCOPE false,
						// finds no B row, and so creates one below.
						if(mbo.getBoolean("INSCOPE")){
							//If the record is no longer in scope, update the record no longer in scope and in-scope to false.
							mbo.setValue("INSCOPE",false);
							mbo.setValue("MAINRECORD", false);
							mbo.setValueNull("HASH");
							mbo.setValueNull("XML");	
						}
					}
				}
				
				// Reached when no row matched the partition, including the case of no rows at all;
				// the same partition rule as in initialization decides whether to insert.
				if(!existingEntryForPartitionUpdated){
					// Skip when a partitioned catalog yields no partition.
					if(params.getCatalogInfo().partitionType != Catalog.PartitionType.PARTITIONED || (partition != null && !partition.isEmpty())){
						createNewEntry(catalogDataSet, serializedObject, partition, storeXml);
					}
				}
			} else {
				deleteExistingEntries(catalogDataSet);
			}
			
			// One save covers every branch; the reconcile branch leaves nothing pending in this
			// set.
			catalogDataSet.save();
		} finally {
			NotifyUtil.closeAndCleanup(catalogDataSet);
		}
	}

	/**
	 * A null partition matches only rows with a null PARTITIONNAME; a non-null one must equal the
	 * stored name.
	 */
	private boolean partitionMatches(@NotNull MboRemote existingRecord, @Nullable String partition) throws MXException, RemoteException {
		return (partition == null && existingRecord.isNull("PARTITIONNAME")) ||
			   (partition != null && partition.equals(existingRecord.getString("PARTITIONNAME")));
	}

	/**
	 * Determines the catalog partition the given record belongs to.
	 * @param data Maximo record
	 * @return	partition in which a catalog occurs, null if there is no partition.
	 */
	@Nullable
	private String determinePartition(@NotNull MboRemote data) throws RemoteException, MXException {
			// Partition will either be set or null
			return params.getCatalogInfo().partitioner.determineCatalogPartition(data);
	}

	/**
	 * Adds the row to the caller's set without saving it; the caller's save persists it. HASH is
	 * computed even when XML is not stored, because the update path compares hashes.
	 */
	protected MboRemote createNewEntry(@NotNull MboSetRemote catalogDataSet, String serializedObject, String partition, boolean storeXml) throws MXException, RemoteException {
		MboRemote catalogData = catalogDataSet.add();
		catalogData.setValue("CATALOGID", params.catalogId );
		catalogData.setValue("REVISION", params.revision );
		catalogData.setValue("LANGCODE",  params.langCode );
		catalogData.setValue("RECORDID", params.recordid);
		catalogData.setValue("HASH", calculateHash(serializedObject));
		catalogData.setValue("PARTITIONNAME", partition);
		if (storeXml) {
			catalogData.setValue("XML", stripXmlHeader(serializedObject));
		}
		catalogData.setValue("INSCOPE", true);
		catalogData.setValue("MAINRECORD", true);
		
		return catalogData;
	}
	
	/**
	 * Two clause forms are needed because "partitionname = null" never matches in SQL, so a null
	 * partition uses "is null" instead.
	 */
	private boolean catalogRecordExists(String partition) throws RemoteException, MXException {
		MboSetRemote msr = null;
		try{
			SqlFormat sf;
			if(partition == null) {
				sf = new SqlFormat("catalogid = :1 and revision = :2 and langcode = :3 and recordid = :4 and partitionname is null");
			} else {
				sf = new SqlFormat("catalogid = :1 and revision = :2 and langcode = :3 and recordid = :4 and partitionname = :5");
				sf.setObject(5, "ISCATALOGDATA", "PARTITIONNAME", partition);
			}
			sf.setLong(1,params.catalogId);
			sf.setLong(2,params.revision);
			sf.setObject(3, "ISCATALOGDATA", "LANGCODE", params.langCode);
			sf.setLong(4, params.recordid);
					
			msr = MXServer.getMXServer().getMboSet("ISCATALOGDATA", MXServer.getMXServer().getSystemUserInfo());
			msr.setWhere(sf.format());
			
			return !msr.isEmpty();
		} finally{
			NotifyUtil.closeAndCleanup(msr);
		}
	}
	
	/**
	 * Despite the name, rows are not removed: only in-scope rows are matched, and each loses
	 * INSCOPE, HASH and XML, while MAINRECORD keeps its value.
	 */
	private void deleteExistingEntries(MboSetRemote catalogDataSet) throws MXException, RemoteException {
		SqlFormat sqlf = new SqlFormat("catalogid = :1 AND revision = :2 AND langcode = :3 AND recordid = :4 AND inscope = :yes");
		sqlf.setLong(1, params.catalogId);
		sqlf.setLong(2, params.revision);
		sqlf.setObject(3, "ISCATALOGDATA", "LANGCODE", params.langCode);
		sqlf.setLong(4, params.recordid);
		catalogDataSet.setWhere(sqlf.format());
		for (MboRemote mbo = catalogDataSet.moveFirst(); mbo != null; mbo = catalogDataSet.moveNext()) {
			mbo.setValue("INSCOPE", false);
			mbo.setValueNull("HASH");
			mbo.setValueNull("XML");
		}
	}
	
	/**
	 * Serializes the record into the catalog's attribute set for params.langCode; a record loaded
	 * in another language is first reloaded read-only under UserInfo switched to that language.
	 */
	protected String getDataPayload(MboRemote data, JobSpecEval params) throws RemoteException, MXException {
		CachedCatalog catalog;
		try {
			catalog = NotificationEventListenerManager.CatalogCache.getCatalogOrThrow(params.catalogid, params.revision);
		} catch (NoSuchCatalogException e) {
			throw new MXApplicationException("informer", "noSuchCatalogRevCombo", new Object[]{params.catalogId, params.revision});
		}
		String langCode = params.langCode;	
		CatalogObject co;
		// When the record's own UserInfo already uses the requested language, it is serialized
		// directly with no extra query.
		if (langCode.equals(data.getUserInfo().getLangCode())) {
			co = new CatalogObject(data, catalog.attributes, 0L, langCode);
		} else {
			UserInfo languageSpeceficUserInfo = evalContext.getUserInfo();
			languageSpeceficUserInfo.setLangCode(langCode);
			// A one-element array lets the anonymous visitor hand its result back, since it can
			// only capture effectively final variables.
			final CatalogObject[] resultHolder = new CatalogObject[1]; 
			MboUtil.visitSingleMboReadOnly(languageSpeceficUserInfo, data.getName(), data.getUniqueIDValue(), new NotifyUtil.MboVisitor() {
				@Override
				public void visit(@NotNull MboRemote languageSpecificMbo) throws RemoteException, MXException {
					resultHolder[0] = new CatalogObject(languageSpecificMbo, catalog.attributes, 0L, langCode);
				}
			});
			co = resultHolder[0];
		}

		try {
			// JAXB failures become an MXApplicationException naming the object and the record id.
			return InformerObjectSerializer.getInstance().serialize(co);
		} catch (JAXBException e) {
			throw new MXApplicationException("informer", "jaxberror", new String[]{data.getName(),
				String.format("Error generating hash for catalog %d with record id %d", params.catalogId, co.getRecordId())}, e);
		}
	}
	
	/**
	 * Checks if the MboRemote object is in scope.
	 * @param data MboRemote to be included/not included in the scope of the catalog.
	 * @param catalogid The catalog ID
	 * @param revision The catalog revision
	 * @return true if in scope, else false.
	 */
	protected boolean isInCatalog(MboRemote data, long catalogid, long revision) throws RemoteException, MXException {
		// A missing record or a non-positive catalog id or revision counts as out of scope without
		// touching the cache.
		if (data == null || catalogid <= 0 || revision <= 0) {
			return false;
		}
		
		CachedCatalog catalog;
		try {
			catalog = NotificationEventListenerManager.CatalogCache.getCatalogOrThrow(catalogid, revision);
		} catch (NoSuchCatalogException e) {
			throw new MXApplicationException("informer", "noSuchCatalogRevCombo", new Object[]{params.catalogid, params.revision});
		}
		
		// A non-null condition result decides alone; a null result falls through to the
		// where-clause.
		Boolean conditionResult = NotifyUtil.evalCatalogCondition(catalog, data);
		if (conditionResult != null) {
			return conditionResult;
		}
		
		// A catalog with no where-clause puts every record in scope.
		if (StringUtils.isEmpty(catalog.whereClause)) {
			return true;
		}
		
		MXServer mxServer = MXServer.getMXServer();
		UserInfo userInfo = evalContext.getUserInfo();
		// Re-queries the record's own object by unique id AND the catalog clause. Example: clause
		// "status='A' or status='B'" becomes "<id> = :1 AND (status='A' or status='B')"; the
		// parentheses keep the OR from escaping the id restriction.
		MboSetRemote dataSet = mxServer.getMboSet(data.getThisMboSet().getMboSetInfo().getObjectName(), userInfo);
		try {
			String stmt = data.getUniqueIDName() + " = :1";
			if (!StringUtils.isEmpty(catalog.whereClause)) {
				stmt += " AND (" + catalog.whereClause + ")";
			}
			SqlFormat sqlf = new SqlFormat(stmt);
			sqlf.setLong(1, data.getUniqueIDValue());
			dataSet.setWhere(sqlf.format());
			return !dataSet.isEmpty();
		} finally {
			NotifyUtil.closeAndCleanup(dataSet);
		}
	}
	
	/**
	 * Util for removing the XML declaration from the Catalog's xml payload.
	 * @param xmlDocument Payload
	 * @return Payload without the excess characters.
	 */
	protected String stripXmlHeader(String xmlDocument) {
		// Example: "<?xml version="1.0"?><a/>" becomes "<a/>"; input without a leading declaration
		// is returned unchanged.
		Matcher matcher = PATTERN_XML_HEADER.matcher(xmlDocument);
		if (matcher.find()) {
			xmlDocument = xmlDocument.substring(matcher.end());
		}
		
		return xmlDocument;
	}
	
	/**
	 * Returns a Base64-encoded MD5 hash as a string.
	 * @param serializedObject String from which hash is to be generated.
	 * @return Base64-encoded MD5 hash of the string.
	 * @throws MXException
	 * @throws RemoteException
	 */
	protected String calculateHash(String serializedObject) throws MXException, RemoteException {
		// The per-thread digest is created on first use and reused afterwards.
		MessageDigest md = threadLocalMessageDigest.get();
		try {
			if (md == null) {
				md = MessageDigest.getInstance("MD5");
				threadLocalMessageDigest.set(md);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new MXApplicationException("informer", "evalError", new String[] {
				String.format("(%s %d for Profile %d, Catalog %d)", params.getCatalogObjectName(), params.recordid, params.getNotifyId(), params.catalogId),
				"Message digest could not be obtained."
			}, e);
		}
		
		// digest() resets the reused digest after each call. The 16-byte MD5 becomes 24 Base64
		// characters, and trim drops any trailing line break. The string is encoded as UTF-8.
		return Base64.encodeBase64String(md.digest(serializedObject.getBytes(StandardCharsets.UTF_8))).trim();
	}
}
