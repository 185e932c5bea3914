/*
 * Holds one notify definition as the JAXB root element `notify`: scalar settings plus lists of
 * objects, catalogs, commands, properties, options, groups, custom properties and associated
 * applications. Callers fill it through the setters and add methods, then marshal it; the element
 * order comes from propOrder. The getters for commands, anonymous commands and objects sort the
 * stored list in place on every call, so the written XML is ordered whatever the insertion order
 * was. validate() checks the definition against the system tables: each referenced object, parent
 * relationship and attribute, and the anonymous user. It throws MXApplicationException at the
 * first reference it cannot find.
 */
package com.vallezo.maximo.notify.xml.export;

import com.vallezo.maximo.notify.util.MboUtilKt;
import com.vallezo.maximo.notify.util.NotifyUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.jetbrains.annotations.NotNull;

import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

@XmlRootElement(name="notify",namespace="http://www.vallezo.com/maximo/notify")
@XmlType(propOrder = {"notifynum","description","app","clauseName","clauseDescription","clauseValue","processName","altTrigRoot","version","applications","objects","catalogs","commands","anonCommands","properties","options","groups","customProps","gensqlite","anonaccess","anonuser"},namespace="http://www.vallezo.com/maximo/notify") 
public class NotifyExport {
	private String notifynum = null;
	private String description = null;
	private String app = null;
	private String clauseName = null;
	private String clauseValue = null;
	private String clauseDescription = null;
	private String processName=null;
	private String altTrigRoot = null;
	private String version = null;
	private boolean gensqlite = false;
	private boolean anonaccess = false;
	private String anonuser = null;
	// Each list starts empty, so the add methods work without null checks. A setter can still
	// replace a list with null or with a list that cannot be modified.
	private List<NotifyObjectExport> objects = new LinkedList<NotifyObjectExport>();
	private List<NotifyCatalogExport> catalogs = new LinkedList<NotifyCatalogExport>();
	private List<NotifyProperty> properties = new LinkedList<NotifyProperty>();
	private List<NotifyOptionExport> options = new LinkedList<NotifyOptionExport>();
	private List<NotifyCustomPropExport> customProps = new LinkedList<NotifyCustomPropExport>();
	private List<NotifyGroupExport> groups = new LinkedList<NotifyGroupExport>();
	private List<String> commands = new LinkedList<String>();
	private List<String> anonCommands = new LinkedList<String>();
	private List<NotifyAssociatedApplicationExport> applications = new LinkedList<NotifyAssociatedApplicationExport>();

	public NotifyExport() {
		
	}
	@XmlElement(name = "notifynum",namespace="http://www.vallezo.com/maximo/notify")
	public String getNotifynum() {
		return notifynum;
	}

	public void setNotifynum(String notifynum) {
		this.notifynum = notifynum;
	}
	
	@XmlElement(name = "alttrigroot",namespace="http://www.vallezo.com/maximo/notify")
	public String getAltTrigRoot() {
		return altTrigRoot;
	}

	public void setAltTrigRoot(String altTrigRoot) {
		this.altTrigRoot = altTrigRoot;
	}

	@XmlElement(name = "description",namespace="http://www.vallezo.com/maximo/notify")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	@XmlElement(name = "app",namespace="http://www.vallezo.com/maximo/notify")
	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}
	
	@XmlElement(name = "clausename",namespace="http://www.vallezo.com/maximo/notify")
	public String getClauseName() {
		return clauseName;
	}

	public void setClauseName(String clauseName) {
		this.clauseName = clauseName;
	}

	@XmlElementWrapper(name="commands",namespace="http://www.vallezo.com/maximo/notify")
	@XmlElement(name="command",namespace="http://www.vallezo.com/maximo/notify")
	public List<String> getCommands() 
	{
		// This sorts the stored list itself in natural String order, not a copy. A null element
		// makes the sort throw NullPointerException, and so does a null list set through
		// setCommands.
		Collections.sort(commands);
		return commands;
	}

	public void setCommands(List<String> commands) {
		this.commands = commands;
	}
	
	public void addCommand(String command) {
		this.commands.add(command);
	}
	
	@XmlElementWrapper(name="anonymouscommands",namespace="http://www.vallezo.com/maximo/notify")
	@XmlElement(name="command",namespace="http://www.vallezo.com/maximo/notify")
	public List<String> getAnonCommands() {
		// Sorts in place like getCommands, so the anonymous commands are written alphabetically.
		Collections.sort(anonCommands);
		return anonCommands;
	}

	public void setAnonCommands(List<String> commands) {
		this.anonCommands = commands;
	}
	
	public void addAnonCommand(String command) {
		this.anonCommands.add(command);
	}

	@XmlElementWrapper(name="properties",namespace="http://www.vallezo.com/maximo/notify")
	@XmlElement(name="property",namespace="http://www.vallezo.com/maximo/notify")
	public List<NotifyProperty> getProperties() 
	{
		return properties;
	}

	public void setProperties(List<NotifyProperty> properties) {
		this.properties = properties;
	}
	
	public void addProperty(NotifyProperty property) {
		this.properties.add(property);
	}
	
	@XmlElementWrapper(name="objects",namespace="http://www.vallezo.com/maximo/notify")
	@XmlElement(name="object",namespace="http://www.vallezo.com/maximo/notify")
	public List<NotifyObjectExport> getObjects() 
	{
		//sort by object order
		Collections.sort(this.objects, new ObjectComparator());
		

		return objects;
	}

	public void setObjects(List<NotifyObjectExport> objects) {
		this.objects = objects;
	}
	
	public void addObject(NotifyObjectExport object) {
		this.objects.add(object);
	}
	
	@XmlElementWrapper(name="catalogs",namespace="http://www.vallezo.com/maximo/notify")
	@XmlElement(name="catalog",namespace="http://www.vallezo.com/maximo/notify")
	public @NotNull List<NotifyCatalogExport> getCatalogs()
	{
		// catalogs is null only after setCatalogs(null). Replacing it with an empty list here
		// keeps the @NotNull promise.
		if (this.catalogs == null)
		{
			this.catalogs=new ArrayList<NotifyCatalogExport>();
		}
		return catalogs;
	}

	public void setCatalogs(List<NotifyCatalogExport> catalogs) {
		this.catalogs = catalogs;
	}
	
	@XmlElementWrapper(name="options",namespace="http://www.vallezo.com/maximo/notify")
	@XmlElement(name="option",namespace="http://www.vallezo.com/maximo/notify")
	public List<NotifyOptionExport> getOptions() 
	{
		return options;
	}

	public void setOptions(List<NotifyOptionExport> options) {
		this.options = options;
	}
	
	public void addOption(NotifyOptionExport option) {
		this.options.add(option);
	}
	
	@XmlElementWrapper(name="customprops",namespace="http://www.vallezo.com/maximo/notify")
	@XmlElement(name="customprop",namespace="http://www.vallezo.com/maximo/notify")
	public List<NotifyCustomPropExport> getCustomProps() 
	{
		return customProps;
	}

	public void setCustomProps(List<NotifyCustomPropExport> customProps) {
		this.customProps = customProps;
	}
	
	public void addCustomProp(NotifyCustomPropExport customProp) {
		this.customProps.add(customProp);
	}
	
	@XmlElementWrapper(name="groups",namespace="http://www.vallezo.com/maximo/notify")
	@XmlElement(name="group",namespace="http://www.vallezo.com/maximo/notify")
	public List<NotifyGroupExport> getGroups() 
	{
		return groups;
	}

	public void setGroups(List<NotifyGroupExport> groups) {
		this.groups = groups;
	}
	
	public void addGroup(NotifyGroupExport group) {
		this.groups.add(group);
	}
	
	@XmlElementWrapper(name="applications",namespace="http://www.vallezo.com/maximo/notify")
	@XmlElement(name="application",namespace="http://www.vallezo.com/maximo/notify")
	public List<NotifyAssociatedApplicationExport> getApplications() 
	{
		return applications;
	}
	
	public void setApplications(List<NotifyAssociatedApplicationExport> applications) 
	{
		this.applications = applications;
	}
	public void addApplication(NotifyAssociatedApplicationExport application) 
	{
		this.applications.add(application);
	}
	@XmlElement(name = "processname",namespace="http://www.vallezo.com/maximo/notify")
	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	// Writes to the field directly, so it relies on catalogs not having been set to null.
	public void addCatalog(NotifyCatalogExport catalog) {
		this.catalogs.add(catalog);
	}

	@XmlElement(name = "clausevalue",namespace="http://www.vallezo.com/maximo/notify")
	public String getClauseValue() {
		return clauseValue;
	}

	public void setClauseValue(String clauseValue) {
		this.clauseValue = clauseValue;
	}
	
	@XmlElement(name = "clausedescription",namespace="http://www.vallezo.com/maximo/notify")
	public String getClauseDescription() {
		return clauseDescription;
	}

	public void setClauseDescription(String clauseDescription) {
		this.clauseDescription = clauseDescription;
	}
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@XmlElement(name = "gensqlite", namespace="http://www.vallezo.com/maximo/notify")
	public boolean isGensqlite() {
		return gensqlite;
	}

	public void setGensqlite(boolean gensqlite) {
		this.gensqlite = gensqlite;
	}
	
	@XmlElement(name = "anonymous",namespace="http://www.vallezo.com/maximo/notify")
	public boolean isAnonaccess() {
		return anonaccess;
	}

	public void setAnonaccess(boolean anonaccess) {
		this.anonaccess = anonaccess;
	}
	
	@XmlElement(name = "anonymoususer",namespace="http://www.vallezo.com/maximo/notify")
	public String getAnonuser() {
		return anonuser;
	}

	public void setAnonuser(String anonuser) {
		this.anonuser = anonuser;
	}
	
	// Checks run in a fixed order: objects with their relationships and attributes, then catalogs,
	// then the anonymous user. The first missing reference throws, so later checks are skipped.
	public void validate() throws RemoteException, MXException
	{
		//first, validate objects and attributes
		if (this.objects != null)
		{
			//iterate over each object
			for (NotifyObjectExport object : objects)
			{
				String objectName = object.getObjectName();
				//validate the object
				this.validateObject(objectName);
				//validate relationship
				if (object.getParent() != null && object.getRelationship() != null)
				{
					// The relationship is checked only when both parent and relationship are
					// present; an object with neither is validated by name alone.
					this.validateRelationship(objectName,object.getParent(),object.getRelationship());
				}
				//validate attributes
				List<NotifyAttributeExport> attributes = object.getAttributes();
				if (attributes != null)
				{
					for (NotifyAttributeExport attribute : attributes)
					{
						this.validateAttribute(objectName, attribute.getAttributeName());
					}
				}
			}
		}
		//validate catalogs
		if (this.catalogs != null)
		{
			
			for (NotifyCatalogExport catalog : catalogs)
			{
				String objectName = catalog.getObjectName();
				//validate the object
				this.validateObject(objectName);
				//validate attributes
				List<Object> attributes = catalog.getAttributes();
				if (attributes != null)
				{
					for (Object attribute : attributes)
					{
						// The cast assumes every catalog attribute is a
						// NotifyCatalogAttributeExport; any other element type throws
						// ClassCastException.
						this.validateAttribute(objectName, ((NotifyCatalogAttributeExport) attribute).getAttributeName());
					}
				}
			}
		}
		
		//validate anon user
		if (anonuser != null && anonuser.trim().length() > 0)
		{
			//verify user exists
			MboSetRemote maxuserSet = null;
			try
			{
				// The lookup runs under the system user info rather than a caller's session.
				maxuserSet = MXServer.getMXServer().getMboSet("MAXUSER", MXServer.getMXServer().getSystemUserInfo());
				// The user id and status are bound through SqlFormat with their MAXUSER attribute
				// types instead of being pasted into the where clause.
				SqlFormat sqlf = new SqlFormat("userid = :1 and status = :2");
				sqlf.setObject(1, "MAXUSER", "USERID", this.anonuser);
				// The user must exist and also have ACTIVE status, so an existing but inactive
				// user fails with the same message.
				sqlf.setObject(2, "MAXUSER", "STATUS", "ACTIVE");
				maxuserSet.setWhere(sqlf.format());
				if (maxuserSet.isEmpty())
				{
					String [] args = new String[1];
					args[0]=anonuser;
					throw new MXApplicationException("informer","missingAnonUser",args);
				}
			}
			finally
			{
				// Runs whether or not the exception above is thrown, so the MAXUSER set is
				// released on both paths.
				NotifyUtil.closeAndCleanup(maxuserSet);
			}
		}
	}
	
	// Looks the name up in MAXOBJECT and throws missingImpObject with the name as its only
	// argument when no row matches. Unlike the other two checks, this one has no blank-name guard.
	private void validateObject(String object) throws MXException, RemoteException
	{
		MboSetRemote objSet = null;
		try
		{
			objSet = MXServer.getMXServer().getMboSet("MAXOBJECT", MXServer.getMXServer().getSystemUserInfo());
			SqlFormat sqlf = new SqlFormat("objectname = :1");
			sqlf.setObject(1, "MAXOBJECT", "OBJECTNAME", object);
			objSet.setWhere(sqlf.format());
			// reset makes the set query again with the new where clause before isEmpty is tested.
			objSet.reset();
			if (objSet.isEmpty())
			{
				String[] args = new String[1];
				args[0]=object;
				throw new MXApplicationException("informer", "missingImpObject", args);
			}
		}
		finally
		{
			NotifyUtil.closeAndCleanup(objSet);
		}
	}
	
	private void validateAttribute(String object, String attribute) throws MXException,RemoteException
	{
		// If either name is blank, the check is skipped silently instead of failing.
		if (object != null && object.trim().length() > 0 && attribute != null && attribute.trim().length() > 0)
		{
			// A null result from the value-info lookup counts as an unknown attribute; the message
			// gets the object and then the attribute as arguments.
			if (MboUtilKt.getNaryMboValueInfo(object, attribute) == null)
			{
				String[] args = new String[2];
				args[0]=object;
				args[1]=attribute;
				throw new MXApplicationException("informer", "missingImpAttr", args);
			}
		}
	}
	
	private void validateRelationship(String object, String parent, String relationship) throws MXException, RemoteException
	{
		MboSetRemote relSet = null;
		// All three names must be non-blank, or nothing is queried. In that case relSet stays null
		// and there is no set to close.
		if (object != null && object.trim().length() > 0 && parent != null && parent.trim().length() > 0 && relationship != null && relationship.trim().length() > 0)
		{
			try
			{
				relSet = MXServer.getMXServer().getMboSet("MAXRELATIONSHIP", MXServer.getMXServer().getSystemUserInfo());
				// The relationship must exist under this exact name, with the given parent and
				// with the validated object as its child.
				SqlFormat sqlf = new SqlFormat("name = :1 and parent = :2 and child = :3");
				sqlf.setObject(1, "MAXRELATIONSHIP", "NAME", relationship);
				sqlf.setObject(2, "MAXRELATIONSHIP", "PARENT", parent);
				sqlf.setObject(3, "MAXRELATIONSHIP", "CHILD", object);
				relSet.setWhere(sqlf.format());
				relSet.reset();
				if (relSet.isEmpty())
				{
					String[] args = new String[3];
					args[0]=relationship;
					args[1]=parent;
					args[2]=object;
					throw new MXApplicationException("informer", "missingImpRel", args);
				}
			}
			finally
			{
				NotifyUtil.closeAndCleanup(relSet);
			}
		}
	}
}
