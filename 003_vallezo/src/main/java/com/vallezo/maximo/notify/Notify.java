/*
 * Business object for one notification definition, which keeps its child sets of objects,
 * attributes, catalogs, command links, options, groups, custom properties, associated applications
 * and informer properties in step with the record. export() reads the record and its children into
 * a NotifyExport and serializes it to pretty-printed XML. importConfiguration() takes such an
 * object and reconciles the children by name: matched rows are kept or updated, unmatched rows are
 * deleted and missing ones are added. save() requires a where clause or a workflow process, adds
 * an ISPROPERTIES catalog on new records, clears anonymous flags when anonymous access is off and
 * numbers unordered objects before the framework save. Delete and undelete pass the same related
 * sets through DeleteTransactable, and delete is refused while the record is active.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.queue.catalog.EvalContext;
import com.vallezo.maximo.notify.queue.catalog.EvalFlags;
import com.vallezo.maximo.notify.queue.catalog.JobConfig;
import com.vallezo.maximo.notify.queue.catalog.JobSqliteGeneration;
import com.vallezo.maximo.notify.util.InformerObjectSerializer;
import com.vallezo.maximo.notify.util.MboMutator;
import com.vallezo.maximo.notify.util.MboSetIterator;
import com.vallezo.maximo.notify.util.MboUtil;
import com.vallezo.maximo.notify.util.MboUtilKt;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.xml.ProfileAttribute;
import com.vallezo.maximo.notify.xml.ProfileMetaData;
import com.vallezo.maximo.notify.xml.ProfileObject;
import com.vallezo.maximo.notify.xml.export.NotifyAssociatedApplicationExport;
import com.vallezo.maximo.notify.xml.export.NotifyAttributeExport;
import com.vallezo.maximo.notify.xml.export.NotifyCatalogAttributeExport;
import com.vallezo.maximo.notify.xml.export.NotifyCatalogExport;
import com.vallezo.maximo.notify.xml.export.NotifyCatalogListenerExport;
import com.vallezo.maximo.notify.xml.export.NotifyCustomPropExport;
import com.vallezo.maximo.notify.xml.export.NotifyExport;
import com.vallezo.maximo.notify.xml.export.NotifyGroupExport;
import com.vallezo.maximo.notify.xml.export.NotifyObjectExport;
import com.vallezo.maximo.notify.xml.export.NotifyOptionExport;
import com.vallezo.maximo.notify.xml.export.NotifyProperty;
import com.vallezo.maximo.util.MXServerFactory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * Implements DeleteTransactableOwner so delete and undelete can pass this record to
 * DeleteTransactable; the three owner methods at the end get, set and create the
 * NotifyDeleteTransactable that the record holds.
 */
public class Notify extends Mbo implements NotifyRemote,
		DeleteTransactableOwner<NotifyDeleteTransactable> {

	protected static final long serialVersionUID = 5652705219773485215L;

	/**
	 * Shared informer logger; here it records only the warning in init and the debug message when
	 * metadata serialization fails.
	 */
	private static MXLogger logger = NotifyConstants.INFORMER_LOGGER;

	/**
	 * Null until setDeleteTransactable stores a value; newDeleteTransactable builds a fresh one
	 * without storing it here.
	 */
	@Nullable
	private NotifyDeleteTransactable deleteTransactable;

	@SuppressWarnings("unused")
	public Notify(MboSet ms) throws RemoteException {
		super(ms);
	}

	/**
	 * Writes a string attribute without flags, only when it differs; delegates to the
	 * four-argument overload with flags 0.
	 */
	private static void setValueIfDifferent(
			MboRemote mbo,
			String attrName,
			String value
	) throws RemoteException, MXException {
		setValueIfDifferent(mbo, attrName, value, 0L);
	}

	private static void setValueIfDifferent(
		MboRemote mbo,
		String attrName,
		String value,
		long flags
	) throws RemoteException, MXException {
		// Compares the attribute's string form with the new value, case-sensitively, and a null
		// value never equals it, so null always triggers setValue. Example: current "ABC" and
		// value "ABC" leave the record untouched, while value "abc" writes.
		if (!mbo.getString(attrName).equals(value))
			mbo.setValue(attrName, value, flags);
	}

	/**
	 * Boolean counterpart without flags; delegates with flags 0.
	 */
	private static void setValueIfDifferent(
			MboRemote mbo,
			String attrName,
			boolean value
	) throws RemoteException, MXException {
		setValueIfDifferent(mbo, attrName, value, 0L);
	}

	private static void setValueIfDifferent(
		MboRemote mbo,
		String attrName,
		boolean value,
		long flags
	) throws RemoteException, MXException {
		// Writes only when getBoolean differs, so an attribute that already holds the target value
		// is not set again.
		if (mbo.getBoolean(attrName) != value)
			mbo.setValue(attrName,  value, flags);
	}

	/**
	 * Copies one exported catalog definition onto a catalog record. Scalar fields go through an
	 * MboMutator with NOACCESSCHECK. Partition type and strategy are then validated or derived and
	 * preload settings chosen, and for top-level catalogs only the attribute and listener child
	 * sets are reconciled by name. catalogDefParent is the definition named by catalogDef's
	 * parent, found by getParentCatalogToImport, and it is read only when catalogDef is a child.
	 */
	private static void configureCatalog(
			MboRemote catalog,
			NotifyCatalogExport catalogDef,
			NotifyCatalogExport catalogDefParent
	) throws MXException, RemoteException {
		((Catalog)catalog).childUpdating(false);
		MboMutator catalogMutator = new MboMutator(catalog, MboConstants.NOACCESSCHECK);
		// Read once because the value drives both the ISCHILD field and the child or top-level
		// branch below.
		boolean isChildCatalog = catalogDef.isIschild();
		catalogMutator.setIfDifferent("ISCHILD", isChildCatalog);
		catalogMutator.setIfDifferent("CATALOG", catalogDef.getCatalog());
		catalogMutator.setIfDifferent("OBJECTNAME", catalogDef.getObjectName());
		catalogMutator.setIfDifferent("DESCRIPTION", catalogDef.getDescription());
		catalogMutator.setIfDifferent("WHERECLAUSE", catalogDef.getWhereClause());
		catalogMutator.setIfDifferent("CONDITIONNAME", catalogDef.getConditionName());
		catalogMutator.setIfDifferent("CONDITIONCLASS", catalogDef.getConditionClass());
		catalogMutator.setIfDifferent("CONDITIONEXPR", catalogDef.getConditionExpr());
		String partitionerClass = catalogDef.getPartitionerClass();
		String partitionByAttr = catalogDef.getPartitionByAttr();
		String partitionType = catalogDef.getPartitionType();
		// An explicit partition type must equal one of the three PartitionType names, and any
		// other non-blank text fails with partitionTypeNotSpecify. A blank type is derived: a
		// non-blank partitioner class or partition attribute gives BOTH, otherwise UNPARTITIONED.
		// Example: a blank type with partitionByAttr "SITEID" gives BOTH, and a blank type with
		// both blank gives UNPARTITIONED.
		if (partitionType != null && partitionType.trim().length() > 0) {
			if (partitionType.equals(Catalog.PartitionType.UNPARTITIONED.toString())
					|| partitionType.equals(Catalog.PartitionType.PARTITIONED.toString())
					|| partitionType.equals(Catalog.PartitionType.BOTH.toString())) {
				catalogMutator.setIfDifferent("PARTITIONTYPE", partitionType);
			} else {
				throw new MXApplicationException("informer", "partitionTypeNotSpecify");
			}
		} else {
			if (
					(partitionByAttr != null && partitionByAttr.trim().length() > 0)
					||
					(partitionerClass != null && partitionerClass.trim().length() > 0)
			)
				catalogMutator.setIfDifferent("PARTITIONTYPE", Catalog.PartitionType.BOTH.toString());
			else
				catalogMutator.setIfDifferent("PARTITIONTYPE", Catalog.PartitionType.UNPARTITIONED.toString());
		}
		// Partitioner class and attribute are written as given, also when an explicit partition
		// type was supplied.
		catalogMutator.setIfDifferent("PARTITIONERCLASS", partitionerClass);
		catalogMutator.setIfDifferent("PARTITIONBYATTR", partitionByAttr);
		// A null, empty or EVENT strategy stores EVENT and forces dispatch on, whatever the
		// exported flag says. MONITORING stores that strategy and takes dispatch from the
		// definition. Anything else fails with strategyNotSpecified.
		String strategy = catalogDef.getStrategy();
		if (strategy == null || strategy.isEmpty() || strategy.equals(Catalog.Strategy.EVENT.toString())) {
			catalogMutator.setIfDifferent("STRATEGY", Catalog.Strategy.EVENT.toString());
			catalogMutator.setIfDifferent("dispatch", true);
		} else if (strategy.equals(Catalog.Strategy.MONITORING.toString())) {
			catalogMutator.setIfDifferent("STRATEGY", strategy);
			catalogMutator.setIfDifferent("dispatch", catalogDef.isDispatch());
		} else
			throw new MXApplicationException("informer", "strategyNotSpecified");
		// Child catalogs take PARENT and PREFIX from their own definition but take preload,
		// threshold and page size from the parent definition, and their attribute and listener
		// sets are left as they are. Top-level catalogs clear PARENT and PREFIX and use their own
		// preload settings.
		if (isChildCatalog) {
			catalogMutator.setIfDifferent("PARENT", catalogDef.getParent());
			catalogMutator.setIfDifferent("PREFIX", catalogDef.getPrefix());
			catalogMutator.setIfDifferent("PRELOAD", catalogDefParent.isPreload());
			// Threshold and page size are kept only while preload is on; with preload off both are
			// nulled, so values from an earlier import do not remain.
			if (catalogDefParent.isPreload()) {
				catalogMutator.setIfDifferent("PRELOADTHRESHOLD", catalogDefParent.getThreshold());
				catalogMutator.setIfDifferent("PAGESIZE", catalogDefParent.getPagesize());
			} else {
				catalogMutator.setNullIfNotNull("PRELOADTHRESHOLD");
				catalogMutator.setNullIfNotNull("PAGESIZE");
			}
		} else {
			catalogMutator.setNullIfNotNull("PARENT");
			catalogMutator.setNullIfNotNull("PREFIX");
			catalogMutator.setIfDifferent("PRELOAD", catalogDef.isPreload());
			if (catalogDef.isPreload()) {
				catalogMutator.setIfDifferent("PRELOADTHRESHOLD", catalogDef.getThreshold());
				catalogMutator.setIfDifferent("PAGESIZE", catalogDef.getPagesize());
			} else {
				catalogMutator.setNullIfNotNull("PRELOADTHRESHOLD");
				catalogMutator.setNullIfNotNull("PAGESIZE");
			}
			// Reconciles CATALOGATTRIBUTES by ATTRIBUTENAME against a working copy of the
			// definition's attributes. Existing rows with no match are deleted, matched
			// definitions are struck from the copy, and whatever remains is added. Matched rows
			// keep their current INCATALOG, INFILTER and CANEDIT values; only new rows receive the
			// exported flags.
			List<Object> attrsToImport = new ArrayList<>(catalogDef.getAttributes());
			MboSetRemote attributeSet = catalog.getMboSet("CATALOGATTRIBUTES");
			for (MboRemote attribute = attributeSet.moveFirst(); attribute != null; attribute = attributeSet.moveNext()) {
				String attributeName = attribute.getString("ATTRIBUTENAME");
				NotifyCatalogAttributeExport catalogAttribute = null;
				for (Object o : attrsToImport) {
					// The match is exact and case-sensitive, and only the first matching
					// definition is taken; the list is a copy, so removals leave the export object
					// unchanged.
					if (((NotifyCatalogAttributeExport) o).getAttributeName().contentEquals(attributeName)) {
						catalogAttribute = ((NotifyCatalogAttributeExport) o);
						break;
					}
				}
				if (catalogAttribute == null) {
					attribute.delete();
				} else {
					attrsToImport.remove(catalogAttribute);
				}
			}
			for (Object exportAttribute : attrsToImport) {
				NotifyCatalogAttributeExport attribute = (NotifyCatalogAttributeExport)exportAttribute;
				// New attribute rows get their name with normal access checks and the three flags
				// with NOACCESSCHECK.
				MboRemote attributeMbo = attributeSet.add();
				attributeMbo.setValue("ATTRIBUTENAME", attribute.getAttributeName());
				attributeMbo.setValue("INCATALOG", attribute.isInCatalog(), MboConstants.NOACCESSCHECK);
				attributeMbo.setValue("INFILTER", attribute.isInFilter(), MboConstants.NOACCESSCHECK);
				attributeMbo.setValue("CANEDIT", attribute.isCanEdit(), MboConstants.NOACCESSCHECK);
			}
			// Listeners are reconciled by OBJECTNAME in the same way, except that matched
			// listeners are also rewritten through configureCatalogListener, so RELATIONSHIP and
			// WHERECLAUSE follow the export.
			List<NotifyCatalogListenerExport> listenersToImport = new ArrayList<>(catalogDef.getListeners());
			MboSetRemote listenerSet = catalog.getMboSet("CATALOGLISTENER");
			for (MboRemote listener = listenerSet.moveFirst(); listener != null; listener = listenerSet.moveNext()) {
				NotifyCatalogListenerExport listenerDef = null;
				// Only the first definition for an object name matches; if the export lists two
				// listeners on the same object, the second one is added as a new row.
				for (NotifyCatalogListenerExport exportListener : listenersToImport) {
					if (listener.getString("OBJECTNAME").equals(exportListener.getObjectName())) {
						listenerDef = exportListener;
						break;
					}
				}
				if (listenerDef != null) {
					configureCatalogListener(listener, listenerDef);
					listenersToImport.remove(listenerDef);
				} else {
					listener.delete();
				}
			}
			for (NotifyCatalogListenerExport exportListener : listenersToImport) {
				MboRemote listener = listenerSet.add();
				configureCatalogListener(listener, exportListener);
			}
		}
	}

	/**
	 * Shared by the update path and the insert path in configureCatalog, so new and existing
	 * listener rows receive the same three fields.
	 */
	private static void configureCatalogListener(
			MboRemote listener,
			NotifyCatalogListenerExport exportListener
	) throws MXException, RemoteException {
		// All three listener fields are written with NOACCESSCHECK, only when different.
		new MboMutator(listener, MboConstants.NOACCESSCHECK)
				.setIfDifferent("OBJECTNAME", exportListener.getObjectName())
				.setIfDifferent("RELATIONSHIP", exportListener.getRelationship())
				.setIfDifferent("WHERECLAUSE", exportListener.getWhereClause());
	}

	/**
	 * New records start with ALLOWSTATUSCHANGE true, set once super.add has initialised the
	 * record.
	 */
	@Override
	public void add() throws RemoteException, MXException {
		super.add();
		setValue("ALLOWSTATUSCHANGE", true);
	}

	/**
	 * Field flags depend on state. ACTIVE is always flagged; NOTIFYNUM and APP only once saved.
	 * ALTTRIGROOT is flagged when active and also when ACTIVE cannot be read. ALLOWSTATUSCHANGE is
	 * flagged only when PROCESSNAME is set. New records flag ANONYMOUSUSER READONLY and never mark
	 * it REQUIRED.
	 */
	@Override
	public void init() throws MXException {
		// Runs when the record is initialised; nothing in this class re-runs it after ACTIVE,
		// PROCESSNAME or ANONYMOUSACCESS change, so the flags follow the values as they stood at
		// that point.
		super.init();
		setFieldFlag("ACTIVE", MboConstants.READONLY,
				true);
		if (!toBeAdded()) {
			setFieldFlag("NOTIFYNUM", MboConstants.READONLY, true);
			setFieldFlag("APP",
					MboConstants.READONLY, true);
		}
		// On a new record ALTTRIGROOT keeps whatever flag it already had; only saved records are
		// switched by ACTIVE.
		try {
			if (!toBeAdded()) {
				if (this.getBoolean("ACTIVE"))
					setFieldFlag("ALTTRIGROOT", MboConstants.READONLY, true);
				else
					setFieldFlag("ALTTRIGROOT", MboConstants.READONLY, false);
			}
		} catch (RemoteException ex) {
			setFieldFlag("ALTTRIGROOT", MboConstants.READONLY, true);
		}
		// Each attribute read in this block can throw RemoteException. If one does, the flags not
		// yet reached keep their previous state, and the failure is only logged as a warning.
		try {
			if (this.isNull("PROCESSNAME"))
				setFieldFlag("ALLOWSTATUSCHANGE", MboConstants.READONLY, false);
			else
				setFieldFlag("ALLOWSTATUSCHANGE", MboConstants.READONLY, true);
			if (!toBeAdded()) {
				setFieldFlag("ANONYMOUSUSER", MboConstants.READONLY,
						!this.getBoolean("ANONYMOUSACCESS"));

				// Anonymous user is required when anonymous access is on
				setFieldFlag("ANONYMOUSUSER", MboConstants.REQUIRED,
						this.getBoolean("ANONYMOUSACCESS"));
			} else {
				setFieldFlag("ANONYMOUSUSER", MboConstants.READONLY, true);

				setFieldFlag("ANONYMOUSUSER", MboConstants.REQUIRED, false);
			}
		} catch (RemoteException e) {
			logger.warn(e); //ignore any exceptions from here
		}
	}

	/**
	 * Active notifications cannot be deleted. After the record itself is marked deleted,
	 * DeleteTransactable is told of it, and each of the eleven related sets is passed to
	 * resetDeleteAll with the same flag.
	 */
	@Override
	public void delete(long flag) throws RemoteException, MXException {
		if (this.getBoolean("ACTIVE"))
			throw new MXApplicationException("informer", "cannotDeleteActive");
		// The ACTIVE check comes before super.delete, so a refused delete leaves the record and
		// its children as they were.
		super.delete(flag);
		DeleteTransactable.onDelete(this);
		DeleteTransactable.resetDeleteAll(this.getMboSet("PARENTCATALOG"),
				flag);
		DeleteTransactable.resetDeleteAll(this.getMboSet("NOTIFYOBJECT"),
				flag);
		DeleteTransactable.resetDeleteAll(this.getMboSet("NOTIFYOPTION"),
				flag);
		DeleteTransactable.resetDeleteAll(this.getMboSet("NOTIFYGROUP"),
				flag);
		DeleteTransactable.resetDeleteAll(this.getMboSet("NOTIFYCUSTOMPROP"),
				flag);
		DeleteTransactable.resetDeleteAll(this.getMboSet("NOTIFYCOMMANDLINK"),
				flag);
		DeleteTransactable.resetDeleteAll(this.getMboSet("APPDEPLOY"), flag);
		DeleteTransactable.resetDeleteAll(this.getMboSet("ALLNOTIFYUSER"),
				flag);
		DeleteTransactable.resetDeleteAll(this.getMboSet("PUSHREG"), flag);
		DeleteTransactable.resetDeleteAll(this.getMboSet("NOTIFYRESOURCE"),
				flag);
		DeleteTransactable.resetDeleteAll(this.getMboSet("ASSOCAPP"), flag);
	}

	/**
	 * Mirrors delete: restores this record, informs DeleteTransactable, then undeletes the same
	 * eleven relationships in the same order. A relationship added to one method has to be added
	 * to the other.
	 */
	@Override
	public void undelete() throws MXException, RemoteException {
		super.undelete();
		DeleteTransactable.onUndelete(this);
		this.getMboSet("PARENTCATALOG").undeleteAll();
		this.getMboSet("NOTIFYOBJECT").undeleteAll();
		this.getMboSet("NOTIFYOPTION").undeleteAll();
		this.getMboSet("NOTIFYGROUP").undeleteAll();
		this.getMboSet("NOTIFYCUSTOMPROP").undeleteAll();
		this.getMboSet("NOTIFYCOMMANDLINK").undeleteAll();
		this.getMboSet("APPDEPLOY").undeleteAll();
		this.getMboSet("ALLNOTIFYUSER").undeleteAll();
		this.getMboSet("PUSHREG").undeleteAll();
		this.getMboSet("NOTIFYRESOURCE").undeleteAll();
		this.getMboSet("ASSOCAPP").undeleteAll();
	}

	/**
	 * No user id means every user selected by the NOTIFYUSER relationship is marked for refresh.
	 */
	@Override
	public void refreshNotifications() throws RemoteException, MXException {
		refreshNotifications(null);
	}

	@Override
	public void refreshNotifications(String userId) throws RemoteException, MXException {
		MboSetRemote notificationUserSet = this.getMboSet("NOTIFYUSER");
		// With a user id, the relationship set itself is narrowed to that user through a bound
		// parameter and reset, and the first match is marked at once. The visit below then uses
		// the narrowed where, so only that user is visited, a second time.
		if (userId != null) {
			SqlFormat sqlf = new SqlFormat("userid =:1");
			sqlf.setObject(1, "ISNOTIFYUSER", "USERID", userId);
			notificationUserSet.setWhere(sqlf.format());
			notificationUserSet.reset();

			MboRemote notifyUser = notificationUserSet.getMbo(0);
			if (notifyUser != null)
				((NotifyUserRemote)notifyUser).markForRefresh();
		}
		// The visit runs with the system user's information against the set's name and complete
		// where clause, so it covers the rows the relationship, or the narrowed filter, selects;
		// each row is cast to NotifyUserRemote and marked.
		MboUtil.visitMbos(
			MXServer.getMXServer().getSystemUserInfo(),
			notificationUserSet.getName(),
			notificationUserSet.getCompleteWhere(),
			new NotifyUtil.MboVisitor() {
				@Override
				public void visit(@NotNull MboRemote mbo) throws RemoteException, MXException {
					((NotifyUserRemote)mbo).markForRefresh();
				}
			}
		);
	}

	/**
	 * Adds one ALLNOTIFYUSER row per record in userSet, copying only userid; the caller's set
	 * decides which users are linked.
	 */
	public void copyUsersToNotifyUsers(MboSetRemote userSet)
			throws MXException, RemoteException {

		MboSetRemote notifyUserSet = this.getMboSet("ALLNOTIFYUSER");
		String[] srcAttributes = { "userid" };
		String[] destAttributes = { "userid" };

		notifyUserSet.copy(userSet, srcAttributes, destAttributes);
	}

	/**
	 * Same copy pattern for commands: each record in commandSet yields a NOTIFYCOMMANDLINK row
	 * that carries its notifycommandid.
	 */
	public void copyCommandsToNotification(MboSetRemote commandSet)
			throws MXException, RemoteException {
		MboSetRemote notifyCommandLinkSet = this.getMboSet("NOTIFYCOMMANDLINK");
		String[] srcAttributes = { "notifycommandid" };
		String[] destAttributes = { "notifycommandid" };

		notifyCommandLinkSet.copy(commandSet, srcAttributes, destAttributes);
	}

	/**
	 * Save fails with processOrWhereRequired unless a clause name or a workflow process is set.
	 * All adjustments below are made before super.save, so they are written in the same save.
	 */
	@Override
	public void save() throws RemoteException, MXException {
		if (this.isNull("CLAUSENAME") && this.isNull("PROCESSNAME"))
			throw new MXApplicationException("informer", "processOrWhereRequired");
		// The ISPROPERTIES catalog is created only for records being added, and only when no
		// catalog already has that name, compared ignoring case. It reads MAXPROPVALUE rows whose
		// names start with informer.system. or with informer. followed by the lower-case
		// NOTIFYNUM. Example: NOTIFYNUM "WO1" gives propname like 'informer.system.%' or propname
		// like 'informer.wo1.%'. It is unpartitioned and has two attributes, PROPNAME and
		// PROPVALUE.
		if (toBeAdded()) {
			MboSetRemote catalogSet = this.getMboSet("Catalog");
			MboSetIterator catalogItr = new MboSetIterator(catalogSet);
			boolean needToGenerateISPROPERTIES = true;
			for (MboRemote catalog = catalogItr.moveFirst(); catalog != null; catalog = catalogItr
					.moveNext()) {
				if (catalog.getString("CATALOG")
						.equalsIgnoreCase("ISPROPERTIES")) {
					needToGenerateISPROPERTIES = false;
				}
			}
			if (needToGenerateISPROPERTIES) {
				MboRemote catalog = catalogSet.add();
				catalog.setValue("CATALOG", "ISPROPERTIES");
				catalog.setValue("DESCRIPTION", "Informer System Properties");
				catalog.setValue("OBJECTNAME", "MAXPROPVALUE");
				catalog.setValue("WHERECLAUSE",
						"propname like 'informer.system.%' or propname like 'informer."
								+ getString("NOTIFYNUM").toLowerCase() + ".%'");
				catalog.setValue("PARTITIONTYPE", Catalog.PartitionType.UNPARTITIONED.toString());
				MboSetRemote catalogAttributeSet = catalog
						.getMboSet("CATALOGATTRIBUTES");
				MboRemote catalogAttribute = catalogAttributeSet.add();
				catalogAttribute.setValue("ATTRIBUTENAME", "PROPNAME");
				catalogAttribute = catalogAttributeSet.add();
				catalogAttribute.setValue("ATTRIBUTENAME", "PROPVALUE");
			}
		}

		MboRemote commandLink;
		MboSetRemote commandLinkSet = this.getMboSet("NOTIFYCOMMANDLINK");
		// When anonymous access is off, every command link is forced to ISANONYMOUS false with
		// NOACCESSCHECK; when it is on, existing flags are kept. The loop reads by index until
		// getMbo returns null.
		if (!commandLinkSet.isEmpty()) {
			int i = 0;
			if (this.getBoolean("ANONYMOUSACCESS") == false) {
				for (commandLink = commandLinkSet.getMbo(i++); commandLink != null; commandLink = commandLinkSet
						.getMbo(i++)) {
					commandLink.setValue("ISANONYMOUS", false, MboConstants.NOACCESSCHECK);
				}
			}
		}

		MboRemote resource;
		MboSetRemote resourceSet = this.getMboSet("NOTIFYRESOURCE");
		if (!resourceSet.isEmpty()) {
			int i = 0;
			if (this.getBoolean("ANONYMOUSACCESS") == false) {
				// Resources follow the same rule as command links; count() is called before the
				// index walk.
				resourceSet.count();
				for (resource = resourceSet.getMbo(i++); resource != null; resource = resourceSet
						.getMbo(i++)) {
					resource.setValue("ISANONYMOUS", false, MboConstants.NOACCESSCHECK);
				}
			}
		}
		// Objects without OBJORDER are numbered after the highest existing order, in set order.
		// Example: orders 3, empty, 7, empty become 3, 8, 7, 9. The first pass must finish before
		// the second, so new numbers never collide with a later existing one.
		MboSetRemote objectSet = this.getMboSet("NOTIFYOBJECT");
		if (!objectSet.isEmpty()) {
			MboRemote object;
			long maxOrder = 0L;
			for (object = objectSet.moveFirst(); object != null; object = objectSet.moveNext()) {
				if (object.getLong("OBJORDER") > maxOrder) {
					maxOrder = object.getLong("OBJORDER");
				}
			}
			for (object = objectSet.moveFirst(); object != null; object = objectSet.moveNext()) {
				if (object.getMboValueData("OBJORDER").isNull()) {
					object.setValue("OBJORDER", ++maxOrder);
				}
			}
		}
		super.save();
	}

	/**
	 * Only when GENERATESQLITE is on, queues one SQLite generation job per language code from
	 * NotifyUtil, each for this NOTIFYID with the INITIALIZATION evaluation flag. Nothing is
	 * queued when the flag is off or no language codes come back.
	 */
	@Override
	public void queueSqlDatabaseGeneration() throws RemoteException, MXException {
		if (getBoolean("GENERATESQLITE")) {
			NotifyConstants.INFORMER_CRQP_LOGGER.debug("queueSqlDatabaseGeneration");
			for (String langCode : NotifyUtil.getLangCodes()) {
				NotifyConstants.INFORMER_CRQP_LOGGER.debug("queueSqlDatabaseGeneration: langCode=" + langCode);
				JobConfig.getJobDispatcher().doSqliteGeneration(
					new EvalContext().setFlag(EvalFlags.INITIALIZATION),
					new JobSqliteGeneration.JobSpecSqliteGeneration(getLong("NOTIFYID"), langCode, false)
				);
			}
		}
	}

	/**
	 * Copying a notification is refused outright with duplicateNotSupported.
	 */
	public MboRemote duplicate() throws RemoteException, MXException {
		throw new MXApplicationException("informer", "duplicateNotSupported");
	}

	/**
	 * Builds a NotifyExport from this record's fields and children. Most child sets are ordered
	 * before reading: objects by OBJORDER, attributes, options, groups, custom properties,
	 * catalogs, listeners and properties by name. Command links and associated applications are
	 * read in set order. Every set opened here goes to closeAndCleanup in the finally block, also
	 * when serialization fails.
	 */
	@Override
	public String export() throws RemoteException, MXException {
		NotifyExport export = new NotifyExport();
		export.setApp(getString("APP"));
		export.setClauseName(getString("CLAUSENAME"));
		export.setDescription(getString("DESCRIPTION"));
		export.setNotifynum(getString("NOTIFYNUM"));
		export.setProcessName(getString("PROCESSNAME"));
		export.setAltTrigRoot(getString("ALTTRIGROOT"));
		export.setVersion(getString("VERSION"));
		export.setGensqlite(getBoolean("GENERATESQLITE"));
		export.setAnonaccess(getBoolean("ANONYMOUSACCESS"));
		export.setAnonuser(getString("ANONYMOUSUSER"));
		MboSetRemote objects = null;
		MboSetRemote catalogs = null;
		MboSetRemote commands = null;
		MboSetRemote properties = null;
		MboSetRemote options = null;
		MboSetRemote customProps = null;
		MboSetRemote groups = null;
		MboSetRemote applications = null;
		try {
			// The query's clause text and description are exported only when CLAUSENAME is set and
			// a QUERY row matches this record's app and clause name.
			if (!isNull("CLAUSENAME")) {
				MboSetRemote querySet = this.getMboSet("$query", "QUERY",
						"app=:app and clausename=:clausename");
				if (!querySet.isEmpty()) {
					export.setClauseValue(querySet.getMbo(0).getString("CLAUSE"));
					export.setClauseDescription(querySet.getMbo(0).getString(
							"DESCRIPTION"));
				}
			}
			MboRemote object;
			objects = this.getMboSet("NOTIFYOBJECT");
			// Each ordered set is reset after setOrderBy, so the new order applies before
			// moveFirst.
			objects.setOrderBy("OBJORDER");
			objects.reset();
			for (object = objects.moveFirst(); object != null; object = objects
					.moveNext()) {
				NotifyObjectExport exportObject = new NotifyObjectExport();
				exportObject.setObjectName(object.getString("OBJECTNAME"));
				exportObject.setParent(object.getString("PARENT"));
				exportObject.setMain(object.getBoolean("ISMAIN"));
				exportObject.setRelationship(object.getString("RELATIONSHIP"));
				exportObject.setObjOrder(object.getInt("OBJORDER"));
				MboSetRemote attributes = object
						.getMboSet("NOTIFYATTRIBUTE");
				attributes.setOrderBy("ATTRIBUTENAME");
				attributes.reset();
				MboRemote attribute;
				for (attribute = attributes.moveFirst(); attribute != null; attribute = attributes
						.moveNext()) {
					exportObject.addAttribute(new NotifyAttributeExport(
							attribute.getString("ATTRIBUTENAME"), attribute
									.getBoolean("CANEDIT")));
				}
				export.addObject(exportObject);
			}
			MboRemote command;
			commands = this.getMboSet("NOTIFYCOMMANDLINK");
			// Every link exports its command name, and links flagged ISANONYMOUS also go into the
			// anonymous list, so such a command appears in both lists.
			for (command = commands.moveFirst(); command != null; command = commands
					.moveNext()) {
				export.addCommand(command.getString("NOTIFYCOMMAND.NAME"));
				if (command.getBoolean("ISANONYMOUS")) {
					export.addAnonCommand(command.getString("NOTIFYCOMMAND.NAME"));
				}
			}
			MboRemote option, opt;
			options = this.getMboSet("NOTIFYOPTION");
			options.setOrderBy("OPTIONNAME");
			options.reset();
			for (opt = options.moveFirst(); opt != null; opt = options
					.moveNext()) {
				option = opt;
				export.addOption(new NotifyOptionExport(option
						.getString("OPTIONNAME"), option
						.getString("DESCRIPTION")));
			}
			MboRemote group, grp;
			groups = this.getMboSet("NOTIFYGROUP");
			groups.setOrderBy("GROUPNAME");
			groups.reset();
			for (grp = groups.moveFirst(); grp != null; grp = groups
					.moveNext()) {
				group = grp;
				NotifyGroupExport notifyGroupExport = new NotifyGroupExport();
				notifyGroupExport.setGroupName(group.getString("GROUPNAME"));
				notifyGroupExport.setDescription(group
						.getString("DESCRIPTION"));
				MboSetRemote groupOptions = group
						.getMboSet("NOTIFYGROUPOPTION");
				// A group with no options is still exported. Otherwise each group option
				// contributes the OPTIONNAME of the first record in its NOTIFYOPTION relationship.
				if (groupOptions.isEmpty()) {
					export.addGroup(notifyGroupExport);
				} else {
					MboRemote groupOption;
					for (groupOption = groupOptions.moveFirst(); groupOption != null; groupOption = groupOptions
							.moveNext()) {
						notifyGroupExport
								.addGroupOption(groupOption.getMboSet(
										"NOTIFYOPTION").getMbo(0).getString(
										"OPTIONNAME"));
					}
					export.addGroup(notifyGroupExport);
				}
			}
			MboRemote customProp, prop;
			customProps = this.getMboSet("NOTIFYCUSTOMPROP");
			customProps.setOrderBy("NAME");
			customProps.reset();
			for (prop = customProps.moveFirst(); prop != null; prop = customProps.moveNext()) {
				customProp = prop;
				NotifyCustomPropExport customPropExport = new NotifyCustomPropExport();
				// Only NAME is exported for a custom property; on import the title is looked up
				// again from MAXUSER.
				customPropExport.setName(customProp.getString("NAME"));
				export.addCustomProp(customPropExport);
			}

			MboRemote catalog, catalogRemote;
			catalogs = this.getMboSet("CATALOG");
			catalogs.setOrderBy("CATALOG");
			catalogs.reset();
			for (catalogRemote = catalogs.moveFirst(); catalogRemote != null; catalogRemote = catalogs
					.moveNext()) {
				catalog = catalogRemote;
				// ISPROPERTIES is left out of the export; save creates that catalog on new
				// records. Every other catalog exports all its scalar fields, its attributes with
				// their three flags, and its listeners.
				if (!"ISPROPERTIES".equals(catalog.getString("CATALOG"))) {
					NotifyCatalogExport exportCatalog = new NotifyCatalogExport();
					exportCatalog.setCatalog(catalog.getString("CATALOG"));
					exportCatalog.setDescription(catalog
							.getString("DESCRIPTION"));
					exportCatalog
							.setObjectName(catalog.getString("OBJECTNAME"));
					exportCatalog.setWhereClause(catalog
							.getString("WHERECLAUSE"));
					exportCatalog.setConditionName(catalog
							.getString("CONDITIONNAME"));
					exportCatalog.setConditionClass(catalog
							.getString("CONDITIONCLASS"));
					exportCatalog.setConditionExpr(catalog
							.getString("CONDITIONEXPR"));
					exportCatalog.setPartitionType(
							catalog.getString("PARTITIONTYPE"));
					exportCatalog.setPartitionerClass(catalog
							.getString("PARTITIONERCLASS"));
					exportCatalog.setPartitionByAttr(catalog
							.getString("PARTITIONBYATTR"));
					exportCatalog.setPreload(catalog.getBoolean("PRELOAD"));
					exportCatalog.setPagesize(catalog.getInt("PAGESIZE"));
					exportCatalog.setThreshold(catalog
							.getInt("PRELOADTHRESHOLD"));
					exportCatalog.setIschild(catalog.getBoolean("ISCHILD"));
					exportCatalog.setParent(catalog.getString("PARENT"));
					exportCatalog.setPrefix(catalog.getString("PREFIX"));
					exportCatalog.setStrategy(catalog.getString("STRATEGY"));
					exportCatalog.setDispatch(catalog.getBoolean("DISPATCH"));
					MboSetRemote attributes = catalog
							.getMboSet("CATALOGATTRIBUTES");
					attributes.setOrderBy("ATTRIBUTENAME");
					attributes.reset();
					MboRemote attribute;
					for (attribute = attributes.moveFirst(); attribute != null; attribute = attributes
							.moveNext()) {
						exportCatalog.addAtrribute(attribute
								.getString("ATTRIBUTENAME"), attribute
								.getBoolean("INCATALOG"), attribute
								.getBoolean("INFILTER"), attribute
								.getBoolean("CANEDIT"));
					}
					MboSetRemote listeners = catalog
							.getMboSet("CATALOGLISTENER");
					listeners.setOrderBy("OBJECTNAME");
					listeners.reset();
					for (MboRemote mbo = listeners.moveFirst(); mbo != null; mbo = listeners.moveNext()) {
						NotifyCatalogListenerExport listenerExport = new NotifyCatalogListenerExport(mbo);
						exportCatalog.addListener(listenerExport);
					}
					export.addCatalog(exportCatalog);
				}
			}
			MboRemote property, prop2;
			// Properties are the MAXPROP rows named informer. followed by the lower-case NOTIFYNUM
			// and a dot, each exported with its name, description and the value read through
			// MAXPROPVALUE. Example: NOTIFYNUM "WO1" selects names that start with informer.wo1.
			properties = this.getMboSet("$maxprop", "MAXPROP",
					"propname like 'informer." + getString("NOTIFYNUM").toLowerCase() + ".%'");
			properties.setOrderBy("PROPNAME");
			properties.reset();
			for (prop2 = properties.moveFirst(); prop2 != null; prop2 = properties.moveNext()) {
				property = prop2;
				export.addProperty(new NotifyProperty(property
						.getString("PROPNAME"), property
						.getString("DESCRIPTION"), property
						.getString("MAXPROPVALUE.PROPVALUE")));
			}

			applications = this.getMboSet("ASSOCAPP");
			applications.reset();
			for (Iterator it = new com.vallezo.maximo.util.MboSetIterator(applications).iterator(); it.hasNext();) {
				export.addApplication(
					new NotifyAssociatedApplicationExport(((MboRemote) it.next()).getString("APP"))
				);
			}
			// A serialization error becomes an MXApplicationException jaxberror with "Export" and
			// the JAXB message as arguments; the finally block still closes the sets.
			try {
				return InformerObjectSerializer.getInstance().serialize(export, InformerObjectSerializer.MARSHAL_PPRINT);
			} catch (JAXBException e) {
				String[] args = { "Export", e.getMessage() };
				throw new MXApplicationException("informer", "jaxberror", args);
			}
		} finally {
			NotifyUtil.closeAndCleanup(objects);
			NotifyUtil.closeAndCleanup(catalogs);
			NotifyUtil.closeAndCleanup(commands);
			NotifyUtil.closeAndCleanup(properties);
			NotifyUtil.closeAndCleanup(options);
			NotifyUtil.closeAndCleanup(groups);
			NotifyUtil.closeAndCleanup(customProps);
			NotifyUtil.closeAndCleanup(applications);
		}
	}

	/**
	 * Rewrites this record from an export and is refused while the record is active. A clause is
	 * stored as a QUERY row, while a process must already exist. After the scalar fields, children
	 * are rebuilt in this order: objects, commands, catalogs, options, custom properties, groups,
	 * applications, then MAXPROP values. Options come before groups because configureGroupOption
	 * looks options up in the option set reconciled just before it. This record is not saved here;
	 * only QUERY and MAXPROP rows are saved directly.
	 */
	@Override
	public void importConfiguration(NotifyExport export) throws MXException,
			RemoteException {
		if (this.getBoolean("ACTIVE"))
			throw new MXApplicationException("informer", "cannotImportActive");
		// The QUERY row is keyed by the export's app and its notification number, not by its
		// clause name; it is created public when missing, otherwise updated in place. It is opened
		// in a separate set under this record's user and saved at once. CLAUSENAME is later set to
		// the same notification number, so the stored clause name matches the row written here.
		if (export.getClauseName() != null
				&& export.getClauseName().length() > 0) {
			MboSetRemote querySet = null;
			try {
				querySet = MXServerFactory.getMXServer().getMboSet("QUERY",
					this.getUserInfo());
				String clauseName = export.getNotifynum();
				SqlFormat sqlf = new SqlFormat(
					"app = :1 and clausename = :2 ");
				sqlf.setObject(1, "QUERY", "APP", export.getApp());
				sqlf.setObject(2, "QUERY", "CLAUSENAME", clauseName);
				querySet.setWhere(sqlf.format());
				querySet.reset();
				if (querySet.isEmpty()) {
					MboRemote query = querySet.add();
					query.setValue("APP", export.getApp());
					query.setValue("CLAUSENAME", clauseName);
					query.setValue("DESCRIPTION", export
							.getClauseDescription());
					query.setValue("CLAUSE", export.getClauseValue());
					query.setValue("ISPUBLIC", true);
					querySet.save();
				} else {
					MboRemote query = querySet.getMbo(0);
					query.setValue("DESCRIPTION", export
							.getClauseDescription(),
							MboConstants.NOACCESSCHECK);
					// Existing clause text is written with validation and access checks off, while
					// a new row's CLAUSE goes through normal validation.
					query.setValue("CLAUSE", export.getClauseValue(),
							MboConstants.NOVALIDATION_AND_NOACCESSCHECK);
					querySet.save();
				}
			} finally {
				NotifyUtil.closeAndCleanup(querySet);
			}
		} else {
			// With no clause name, the named workflow process must exist in WFPROCESS; otherwise
			// missingProcess is thrown before any field of this record changes.
			SqlFormat processSqlf = new SqlFormat("processname = :1");
			processSqlf.setObject(1, "WFPROCESS", "PROCESSNAME", export.getProcessName());
			MboSetRemote processSet = this.getMboSet("$query",
				"WFPROCESS",
				processSqlf.format());
			if (processSet.isEmpty()) {
				String[] args = { export.getProcessName() };
				throw new MXApplicationException("informer", "missingProcess", args);
			}
		}
		// Configure the basics.
		setValue("NOTIFYNUM", export.getNotifynum(),
				MboConstants.NOACCESSCHECK);
		// Identity fields use NOACCESSCHECK because init makes NOTIFYNUM and APP read-only on
		// saved records.
		setValue("APP", export.getApp(), MboConstants.NOACCESSCHECK);
		setValue("DESCRIPTION", export.getDescription());
		setValue("ALTTRIGROOT", export.getAltTrigRoot(), MboConstants.NOACCESSCHECK);
		setValue("VERSION", export.getVersion(),
				MboConstants.NOACCESSCHECK);
		setValue("GENERATESQLITE", export.isGensqlite());
		setValue("ANONYMOUSACCESS", export.isAnonaccess());
		// ANONYMOUSUSER is written only when the export turns anonymous access on; otherwise its
		// current value stays.
		if (export.isAnonaccess())
			setValue("ANONYMOUSUSER", export.getAnonuser());

		if (export.getProcessName() != null
				&& export.getProcessName().length() > 0) {
			setValue("PROCESSNAME", export.getProcessName(),
					MboConstants.NOACCESSCHECK);
		}
		if (export.getClauseName() != null
				&& export.getClauseName().length() > 0) {
			setValue("CLAUSENAME", export.getNotifynum(),
					MboConstants.NOVALIDATION_AND_NOACCESSCHECK);
		}
		// Turn off status changes.
		setValue("ALLOWSTATUSCHANGE", false, MboConstants.NOACCESSCHECK);
		// Import the objects. First configure the main objects.
		MboSetRemote objSet = this.getMboSet("NOTIFYOBJECT");
		// An export with no objects deletes every object. Otherwise non-main objects are deleted
		// and main ones kept, and the last kept main object is reused for the export's main
		// definition, or one is added; its attributes are replaced in full. Non-main objects are
		// always added fresh with their exported OBJORDER, while the main object's order is left
		// for save to fill when it is empty.
		if (export.getObjects().isEmpty()) {
			objSet.deleteAll();
		} else {
			MboRemote mainObj = null;
			for (MboRemote obj = objSet.moveFirst(); obj != null; obj = objSet
					.moveNext()) {
				if (!obj.getBoolean("ISMAIN"))
					obj.delete();
				else {
					mainObj = obj;
				}
			}
			// If the export marks several objects as main, each one overwrites the same record, so
			// the last one wins.
			for (NotifyObjectExport obj : export.getObjects()) {
				if (obj.isMain()) {
					if (mainObj == null) {
						mainObj = objSet.add();
						mainObj.setValue("ISMAIN", true);
					}
					mainObj.setValue("OBJECTNAME", obj.getObjectName(),
							MboConstants.NOACCESSCHECK);
					mainObj.setValue("RELATIONSHIP", obj.getRelationship(),
							MboConstants.NOACCESSCHECK);
					MboSetRemote attrs = mainObj
							.getMboSet("NOTIFYATTRIBUTE");
					attrs.deleteAll();
					if (obj.getAttributes() != null) {
						for (NotifyAttributeExport attr : obj
								.getAttributes()) {
							MboRemote notAttr = attrs.add();
							notAttr.setValue("ATTRIBUTENAME", attr
									.getAttributeName(),
									MboConstants.NOACCESSCHECK);
							notAttr.setValue("CANEDIT", attr.isCanEdit(),
									MboConstants.NOACCESSCHECK);
						}
					}
				}
			}
			for (NotifyObjectExport obj : export.getObjects()) {
				if (!obj.isMain()) {
					MboRemote notObj = objSet.add();
					notObj.setValue("OBJECTNAME", obj.getObjectName(),
							MboConstants.NOACCESSCHECK);
					notObj.setValue("PARENT", obj.getParent(),
							MboConstants.NOACCESSCHECK);
					notObj.setValue("RELATIONSHIP", obj.getRelationship(),
							MboConstants.NOACCESSCHECK);
					notObj.setValue("OBJORDER", obj.getObjOrder(),
							MboConstants.NOACCESSCHECK);
					MboSetRemote attrs = notObj
							.getMboSet("NOTIFYATTRIBUTE");
					// Attributes of non-main objects are set with normal access checks, unlike
					// those of the main object.
					if (obj.getAttributes() != null) {
						for (NotifyAttributeExport attr : obj
								.getAttributes()) {
							MboRemote notAttr = attrs.add();
							notAttr.setValue("ATTRIBUTENAME", attr
									.getAttributeName());
							notAttr.setValue("CANEDIT", attr.isCanEdit());
						}
					}
				}
			}
		}
		// Import the commands, but first remove previous linkages.
		MboSetRemote commands = this.getMboSet("NOTIFYCOMMANDLINK");
		// All command links are dropped and rebuilt from names. A name with no ISNOTIFYCOMMAND
		// match is skipped without error. A match links the first command found, by unique id, and
		// marks the link anonymous when the name is also in the anonymous list.
		commands.deleteAll();
		List<String> commandNames = export.getCommands();
		List<String> anonCommands = export.getAnonCommands();
		if (commandNames != null) {
			for (String commandName : commandNames) {
				SqlFormat commandSqlf = new SqlFormat("name = :1");
				commandSqlf.setObject(1, "ISNOTIFYCOMMAND", "NAME", commandName);
				MboSetRemote notCommands = this.getMboSet("$notifcommands",
						"ISNOTIFYCOMMAND", commandSqlf.format());
				if (!notCommands.isEmpty()) {
					MboRemote notCommandLink = this
							.getMboSet("NOTIFYCOMMANDLINK").add();
					notCommandLink.setValue("NOTIFYCOMMANDID",
							notCommands.getMbo(0).getUniqueIDValue());
					if (anonCommands.contains(
							commandName)) {
						notCommandLink.setValue("ISANONYMOUS", true,
								MboConstants.NOACCESSCHECK);
					}
				}
			}
		}
		importCatalogs(export);
		MboRemote option;
		MboSetRemote optionSet = this.getMboSet("NOTIFYOPTION");
		// Options are reconciled by OPTIONNAME: unmatched rows are deleted, matched rows take the
		// exported description, and the remaining definitions are added.
		List<NotifyOptionExport> optionsToImport = new ArrayList<>(export.getOptions());
		for (option = optionSet.moveFirst(); option != null; option = optionSet.moveNext()) {
			NotifyOptionExport optionDef = null;
			for (NotifyOptionExport exportOption : optionsToImport) {
				if (option.getString("OPTIONNAME").equals(exportOption.getOptionname())) {
					optionDef = exportOption;
					break;
				}
			}
			if (optionDef == null) {
				option.delete();
			} else {
				option.setValue("DESCRIPTION", optionDef.getDescription());
				optionsToImport.remove(optionDef);
			}
		}
		for (NotifyOptionExport optionExport : optionsToImport) {
			option = optionSet.add();
			option.setValue("OPTIONNAME", optionExport.getOptionname());
			option.setValue("DESCRIPTION", optionExport.getDescription());
		}
		MboRemote customProp;
		MboSetRemote customPropSet = this.getMboSet("NOTIFYCUSTOMPROP");
		// Custom properties matched by NAME are kept untouched. A new one must name a MAXUSER
		// attribute, whose title is copied over; an unknown name aborts the import with
		// invalidObjectAttribute, and entries without a name are ignored.
		List<NotifyCustomPropExport> customPropsToImport = new ArrayList<>(export.getCustomProps());
		for (customProp = customPropSet.moveFirst(); customProp != null; customProp = customPropSet.moveNext()) {
			NotifyCustomPropExport customPropDef = null;
			for (NotifyCustomPropExport exportCustomProp : customPropsToImport) {
				if (customProp.getString("NAME").equals(exportCustomProp.getName())) {
					customPropDef = exportCustomProp;
					break;
				}
			}
			if (customPropDef == null) {
				customProp.delete();
			} else {
				customPropsToImport.remove(customPropDef);
			}
		}
		for (NotifyCustomPropExport customPropExport : customPropsToImport) {
			if (customPropExport.getName() != null) {
				MboValueInfo valueInfo = MboUtilKt.getNaryMboValueInfo("MAXUSER", customPropExport.getName());
				if (valueInfo != null) {
					customProp = customPropSet.add();
					customProp.setValue("NAME", customPropExport.getName());
					customProp.setValue("TITLE", valueInfo.getTitle());
				} else {
					String[] args = { customPropExport.getName(), "MAXUSER" };
					throw new MXApplicationException("informer", "invalidObjectAttribute", args);
				}
			}
		}

		MboRemote group;
		MboSetRemote groupSet = this.getMboSet("NOTIFYGROUP");
		// Groups are matched by GROUPNAME; matched groups take the exported description, and both
		// matched and new groups get their option links from configureGroupOption.
		List<NotifyGroupExport> groupsToImport = new ArrayList<NotifyGroupExport>(export.getGroups());
		for (group = groupSet.moveFirst(); group != null; group = groupSet.moveNext()) {
			NotifyGroupExport groupDef = null;
			for (NotifyGroupExport exportGroup : groupsToImport) {
				if (group.getString("GROUPNAME").equals(exportGroup.getGroupName())) {
					groupDef = exportGroup;
					break;
				}
			}
			if (groupDef == null) {
				group.delete();
			} else {
				group.setValue("DESCRIPTION", groupDef.getDescription());
				configureGroupOption(group, groupDef, optionSet);
				groupsToImport.remove(groupDef);
			}
		}
		for (NotifyGroupExport groupExport : groupsToImport) {
			group = groupSet.add();
			group.setValue("GROUPNAME", groupExport.getGroupName());
			group.setValue("DESCRIPTION", groupExport.getDescription());
			configureGroupOption(group, groupExport, optionSet);
		}

		MboRemote  application;
		MboSetRemote applicationSet = this.getMboSet("ASSOCAPP");
		// Associated applications are matched exactly by APP: matched rows are kept, others
		// deleted and missing ones added.
		List<NotifyAssociatedApplicationExport> appsToImport = new ArrayList<NotifyAssociatedApplicationExport>(export.getApplications());
		for (application = applicationSet.moveFirst(); application != null; application = applicationSet.moveNext()) {
			NotifyAssociatedApplicationExport applicationDef = null;
			for (NotifyAssociatedApplicationExport exportApp : appsToImport) {
				if (application.getString("APP").contentEquals(exportApp.getApp())) {
					applicationDef = exportApp;
					break;
				}
			}
			if (applicationDef == null) {
				application.delete();
			} else {
				appsToImport.remove(applicationDef);
			}
		}
		for (NotifyAssociatedApplicationExport applicationExport : appsToImport) {
			application = applicationSet.add();
			application.setValue("APP", applicationExport.getApp());
		}

		// Each exported property is looked up by name in a MAXPROP set opened as the system user,
		// and created if missing. It is given its description and display value, saved on its own,
		// and then reloaded into the MAXPROP cache. These saves take effect at once, whatever
		// later happens to this record.
		MboSetRemote propSet = null;
		MboRemote prop;
		try {
			propSet = MXServer.getMXServer().getMboSet("MAXPROP",
				MXServer.getMXServer().getSystemUserInfo());
			List<NotifyProperty> properties = export.getProperties();
			// One SqlFormat is reused, with parameter 1 rebound for each property before setWhere
			// and reset.
			SqlFormat sqlf = new SqlFormat("propname = :1");
			if (properties != null) {
				for (Iterator iterator = properties.iterator(); iterator.hasNext();) {
					NotifyProperty property = (NotifyProperty) iterator.next();
					sqlf.setObject(1, "MAXPROP", "PROPNAME", property
							.getName());
					propSet.setWhere(sqlf.format());
					propSet.reset();
					if (propSet.isEmpty()) {
						prop = propSet.add();
						prop.setValue("PROPNAME", property.getName());
					} else {
						prop = propSet.getMbo(0);
					}
					prop.setValue("DESCRIPTION", property.getDescription());
					prop.setValue("DISPPROPVALUE", property.getValue());
					propSet.save();
					MXServer.getMXServer().reloadMaximoCache("MAXPROP",
							property.getName(), true);
				}
			}
		} finally {
			NotifyUtil.closeAndCleanup(propSet);
		}

	}

	/**
	 * Reconciles a group's NOTIFYGROUPOPTION rows with the exported option names. Links whose
	 * option name is absent are deleted. For each missing name, a link is added for every option
	 * in optionSet with that OPTIONNAME, using its NOTIFYOPTIONID; a name with no matching option
	 * adds nothing.
	 */
	private void configureGroupOption(
			MboRemote group,
			NotifyGroupExport groupDef,
			MboSetRemote optionSet
	) throws MXException, RemoteException {
		String optionName;
		List<String> groupOptionsToImport = new ArrayList<>(groupDef.getGroupOptions());
		MboRemote groupOption;
		MboSetRemote groupOptionSet = group.getMboSet("NOTIFYGROUPOPTION");
		for (groupOption = groupOptionSet.moveFirst(); groupOption != null; groupOption = groupOptionSet.moveNext()) {
			optionName = groupOption.getString("NOTIFYOPTION.OPTIONNAME");
			// Membership is tested against the full exported list while removals go to the working
			// copy. So a name listed twice is removed only once, and its second occurrence adds
			// another link below.
			if (groupDef.getGroupOptions().contains(optionName))
				groupOptionsToImport.remove(optionName);
			else
				groupOption.delete();
		}
		for (String exportGroupOptionName : groupOptionsToImport) {
			for (MboRemote option = optionSet.moveFirst(); option != null; option = optionSet.moveNext()) {
				if (option.getString("OPTIONNAME").equals(exportGroupOptionName)) {
					groupOption = groupOptionSet.add();
					groupOption.setValue("NOTIFYOPTIONID",option.getLong("NOTIFYOPTIONID"));
				}
			}
		}
	}

	/**
	 * Reconciles IMPORTCATALOG rows by CATALOG name: unmatched rows are deleted, matched rows
	 * other than ISPROPERTIES are reconfigured, and remaining definitions are added and
	 * configured. Parent lookup uses the full list in originalCatalogToImport, because
	 * catalogsToImport shrinks as matches are found and a parent may already have left it.
	 */
	private void importCatalogs(NotifyExport export) throws MXException, RemoteException {
		MboSetRemote catalogSet = this.getMboSet("IMPORTCATALOG");
		List<NotifyCatalogExport> originalCatalogToImport = new ArrayList<>(export.getCatalogs());
		List<NotifyCatalogExport> catalogsToImport = new ArrayList<>(export.getCatalogs());
		for (MboRemote catalog = catalogSet.moveFirst(); catalog != null; catalog = catalogSet.moveNext()) {
			String catalogName = catalog.getString("CATALOG");
			NotifyCatalogExport catalogDef = null;
			for (NotifyCatalogExport exportCatalog : catalogsToImport) {
				if (catalogName.equals(exportCatalog.getCatalog())) {
					catalogDef = exportCatalog;
					break;
				}
			}
			if (catalogDef == null)
				catalog.delete();
			else {
				// A matched ISPROPERTIES row is kept exactly as it is and only struck from the
				// pending list.
				if (!"ISPROPERTIES".equals(catalogName)) {
					NotifyCatalogExport catalogDefParent;
					catalogDefParent = getParentCatalogToImport(catalogDef, originalCatalogToImport);
					configureCatalog(catalog, catalogDef, catalogDefParent);
				}
				catalogsToImport.remove(catalogDef);
			}
		}
		for (NotifyCatalogExport catalogDef : catalogsToImport) {
			MboRemote catalog = catalogSet.add();
			NotifyCatalogExport catalogDefParent;
			catalogDefParent = getParentCatalogToImport(catalogDef, originalCatalogToImport);
			configureCatalog(catalog, catalogDef, catalogDefParent);
		}
	}

	/**
	 * Returns the definition whose CATALOG equals the child's PARENT, the first one if several
	 * match. Returns null for a non-child catalog or when nothing matches.
	 */
	private NotifyCatalogExport getParentCatalogToImport(
		NotifyCatalogExport childCatalog,
		List<NotifyCatalogExport> catalogList
	) {
		NotifyCatalogExport catalogDefParent = null;
		if (childCatalog.isIschild()) {
			for (NotifyCatalogExport exportCatalog : catalogList) {
				if (childCatalog.getParent().equals(exportCatalog.getCatalog())) {
					catalogDefParent = exportCatalog;
					break;
				}
			}
		}
		return catalogDefParent;
	}

	/**
	 * Reads OBJECTNAME from the first ISNOTIFYOBJECT row of this notification that is flagged
	 * main, with :notifyid taken from this record.
	 */
	@Override
	public String getMainObjectName() throws MXException, RemoteException {
		return this.getMboSet(
			"$mainobject",
			"ISNOTIFYOBJECT",
			"notifyid = :notifyid and ismain = :yes"
		).getMbo(0).getString("OBJECTNAME");
	}

	/**
	 * Access means at least one NOTIFYUSER row with the given user id and ACTIVE = 1, found
	 * through QBE filters on the relationship set.
	 */
	@Override
	public boolean userHasAccess(String userId) throws MXException, RemoteException {
		MboSetRemote userSet = null;
		try {
			userSet = this.getMboSet("NOTIFYUSER");
			userSet.setQbe("USERID", userId);
			userSet.setQbe("ACTIVE", "1");
			return !userSet.isEmpty();
		} finally {
			NotifyUtil.closeAndCleanup(userSet);
		}
	}

	/**
	 * Builds profile metadata with one ProfileObject per notify object, holding all of its
	 * attributes. Each catalog of this notification adds one more, holding only the attributes
	 * flagged INCATALOG. Details come from getProfileAttribute with no override, so REQUIRED comes
	 * from the data dictionary. A serialization failure is logged at debug level and yields null
	 * instead of an exception.
	 */
	@Override
	public String getMetaData() throws RemoteException, MXException {
		ProfileMetaData pmd = new ProfileMetaData();
		MboSetRemote notifyObjectSet = getMboSet("NOTIFYOBJECT");
		// Sets are walked by index until getMbo returns null, and each row is fetched twice per
		// step.
		for (int i = 0; notifyObjectSet.getMbo(i) != null; i++) {
			MboRemote notifyObject = notifyObjectSet.getMbo(i);
			ProfileObject po = new ProfileObject(notifyObject
					.getString("OBJECTNAME"));
			MboSetRemote notifyAttributeSet = notifyObject
					.getMboSet("NOTIFYATTRIBUTE");
			for (int j = 0; notifyAttributeSet.getMbo(j) != null; j++) {
				MboRemote notifyAttribute = notifyAttributeSet.getMbo(j);
				po.addAttribute(getProfileAttribute(po.getName(),
						notifyAttribute
								.getString("ATTRIBUTENAME"),
						(Boolean) null, notifyAttribute
								.getBoolean("CANEDIT")));
			}
			pmd.addProfileObject(po);
		}
		MboSetRemote catalogSet = getMboSet("$metacatalog", "ISCATALOG",
				"notifyid = :notifyid");
		for (int i = 0; catalogSet.getMbo(i) != null; i++) {
			MboRemote catalog = catalogSet.getMbo(i);
			ProfileObject po = new ProfileObject(catalog
					.getString("OBJECTNAME"));
			MboSetRemote catalogAttributeSet = catalog
					.getMboSet("CATALOGATTRIBUTES");
			for (int j = 0; catalogAttributeSet.getMbo(j) != null; j++) {
				MboRemote catalogAttribute = catalogAttributeSet.getMbo(j);
				if (catalogAttribute.getBoolean("INCATALOG")) {
					po.addAttribute(getProfileAttribute(po.getName(),
							catalogAttribute.getString("ATTRIBUTENAME"),
							(Boolean) null, catalogAttribute
									.getBoolean("CANEDIT")));
				}
			}
			pmd.addProfileObject(po);
		}
		try {
			return InformerObjectSerializer.getInstance().serialize(pmd, InformerObjectSerializer.MARSHAL_PPRINT);
		} catch (JAXBException jaxbex) {
			logger.debug(jaxbex);
			return null;
		}
	}

	/**
	 * Looks up one attribute in MAXATTRIBUTE, and follows a relationship prefix through
	 * MAXRELATIONSHIP when the name has a dot after its first character. Returns null when either
	 * name is null or any lookup finds nothing. A null override takes REQUIRED from MAXATTRIBUTE,
	 * and a non-null override replaces it.
	 */
	private ProfileAttribute getProfileAttribute(String objectName,
			String attributeName, Boolean override, boolean canEdit)
			throws MXException, RemoteException {
		MboSetRemote set = null;
		if (objectName == null || attributeName == null)
			return null;
		try {
			// Dotted names split at the first dot: the prefix is a relationship on objectName, and
			// the rest is resolved recursively on that relationship's CHILD object with override
			// false. So attributes reached through a relationship are never reported as required.
			// Example: "ASSET.DESCRIPTION" resolves DESCRIPTION on the CHILD object that
			// relationship names, then is renamed back to "ASSET.DESCRIPTION". "A.B.C" recurses
			// twice, and each level restores its own dotted name. With indexOf > 0, a leading dot
			// does not count as a path.
			if (attributeName.indexOf(".") > 0) {
				String origAttributeName = attributeName;
				String relName = attributeName.substring(0, attributeName
						.indexOf("."));
				attributeName = attributeName.substring(attributeName
						.indexOf(".") + 1);
				set = MXServer.getMXServer().getMboSet("MAXRELATIONSHIP",
						MXServer.getMXServer().getSystemUserInfo());
				SqlFormat sqlf = new SqlFormat(
						"parent = :1 and name = :2");
				sqlf.setObject(1, "MAXRELATIONSHIP", "PARENT",
						objectName);
				sqlf.setObject(2, "MAXRELATIONSHIP", "NAME", relName);
				set.setWhere(sqlf.format());
				if (set.isEmpty())
					return null;
				ProfileAttribute pa = getProfileAttribute(set.getMbo(0)
						.getString("CHILD"), attributeName, false, canEdit);
				if (pa != null)
					pa.setName(origAttributeName);
				return pa;
			}
			set = MXServer.getMXServer().getMboSet("MAXATTRIBUTE",
					MXServer.getMXServer().getSystemUserInfo());
			SqlFormat sqlf = new SqlFormat(
					"objectname = :1 and attributename = :2");
			sqlf.setObject(1, "MAXATTRIBUTE", "OBJECTNAME", objectName);
			sqlf.setObject(2, "MAXATTRIBUTE", "ATTRIBUTENAME",
					attributeName);
			set.setWhere(sqlf.format());
			if (set.isEmpty())
				return null;
			// Length, type, scale and remarks are copied from the dictionary row. The finally
			// block closes the set this call opened, and in the dotted case only after the
			// recursive call has returned.
			MboRemote attribute = set.getMbo(0);
			return new ProfileAttribute(attributeName, attribute
					.getInt("LENGTH"), attribute.getString("MAXTYPE"),
					attribute.getInt("SCALE"), attribute
							.getString("REMARKS"),
					override == null ? attribute.getBoolean("REQUIRED")
							: override, canEdit);
		} finally {
			NotifyUtil.closeAndCleanup(set);
		}
	}

	/**
	 * REVISION becomes the stored database value plus one, not the current value plus one, so
	 * repeated modify calls before a save leave it one above the saved revision. Example: a saved
	 * 4 gives 5 on the first modify and on every later one, and a null stored value gives 1.
	 */
	@Override
    public void modify() throws MXException, RemoteException {
		super.modify();
		Object oldRev = getDatabaseValue("REVISION");
		long lastSavedRevision = oldRev == null ? 0 : Long.valueOf(oldRev.toString());
		setValue("REVISION", lastSavedRevision + 1, MboConstants.NOACCESSCHECK);
    }

	/**
	 * Stores whatever transactable the caller supplies, null included, without checking that it
	 * belongs to this record.
	 */
	@Override
	public void setDeleteTransactable(@Nullable NotifyDeleteTransactable transactable) {
		deleteTransactable = transactable;
	}

	@Override
	@Nullable
	public NotifyDeleteTransactable getDeleteTransactable() {
		return deleteTransactable;
	}

	/**
	 * Each call returns a new transactable bound to this record; the field is left unchanged.
	 */
	@Override
	@NotNull
	public NotifyDeleteTransactable newDeleteTransactable() {
		return new NotifyDeleteTransactable(this);
	}
}
