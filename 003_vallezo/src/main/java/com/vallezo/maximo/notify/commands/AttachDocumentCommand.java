/*
 * Attaches an existing document to a record. It finds the record by object name and unique id and
 * finds the DOCINFO row by id. It can then make sure an APPDOCTYPE row links the application to
 * the document type. Finally it adds a DOCLINKS row on the record and returns the new link
 * serialized as XML. Every Maximo set it opens is closed in the finally block, and any Maximo,
 * remote or XML binding error is logged and rethrown as a NotifyFault.
 */
package com.vallezo.maximo.notify.commands;

import com.vallezo.maximo.notify.util.InformerObjectSerializer;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyFault;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.xml.AttachDocumentCommandResponse;

import java.rmi.RemoteException;
import java.util.Date;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import psdi.app.doclink.DocinfoSetRemote;
import psdi.app.doclink.DoclinksSetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * Bound by JAXB as a command element; the annotated getters define which request elements fill the
 * fields.
 */
@XmlRootElement (name = "command", namespace = "http://www.vallezo.com/maximo/notify")
public class AttachDocumentCommand extends SimplifiedCommand {

	private String objectName =  null, doctype =null, app = null, clientid=null;
	// -1 marks an id that was not supplied; execute rejects any value of zero or below.
	private long recordId = -1l, documentId=-1l;
	// Defaults to true, so the APPDOCTYPE check runs unless the request turns it off.
	private boolean addFolderToType = true;

	@Override
	@Nullable
	protected String execute(@NotNull UserInfo userInfo) throws NotifyFault {
		if(recordId <= 0)
			throw new NotifyFault("The record Id for the object must be provided.");
		if(documentId <= 0)
			throw new NotifyFault ("The document Id for the document to attach must be provided.");
		if(objectName == null || objectName.trim().length() < 1)
			throw new NotifyFault("The object name must be provided.");
		
		MboSetRemote objSet = null, docInfoSet=null, appdoctypeSet = null, maxappSet = null;
		try {
			// getMboForUniqueId looks the record up by its unique id column, whatever that column
			// is called for the object.
			objSet = getNewReadWriteMboSet(objectName);
			MboRemote obj = objSet.getMboForUniqueId(recordId);
			if(obj  == null)
				throw new NotifyFault ("The " + objectName + " record for Id " + recordId + " was not found.");
			SqlFormat sqlf = null;
			docInfoSet = getNewReadWriteMboSet("DOCINFO");
			// The where clause is built from the set's own unique id column name, so it works
			// whatever the DOCINFO key is named.
			sqlf = new SqlFormat(docInfoSet.getMboSetInfo().getUniqueIDName() + " = :1");
			sqlf.setLong(1, documentId);
			docInfoSet.setWhere(sqlf.format());
			if(docInfoSet.isEmpty())
				throw new NotifyFault("The document for document Id " + documentId + " was not found.");
			
			if(addFolderToType){
				// The application is resolved in order: the value from the request, then the set's
				// app, then the MAXAPPS row whose main table is the object; if all three fail, the
				// command stops.
				if(app == null){
					app = objSet.getApp();
					if(app == null){
						maxappSet = getNewReadOnlyMboSet("MAXAPPS", false);
						sqlf = new SqlFormat("maintbname = :1");
						sqlf.setObject(1, "MAXAPPS", "MAINTBNAME", objectName);
						maxappSet.setWhere(sqlf.format());
						maxappSet.reset();
						if(!maxappSet.isEmpty())
							app = maxappSet.getMbo(0).getString("APP");
						else 
							throw new NotifyFault("An application could not be found and was not provided for " + objSet.getName());
					}
				}
				appdoctypeSet  = getNewReadWriteMboSet("APPDOCTYPE");
				sqlf = new SqlFormat("app=:1 and doctype =:2");
				sqlf.setObject(1, "APPDOCTYPE", "APP", app);
				sqlf.setObject(2, "APPDOCTYPE", "DOCTYPE", doctype);
				appdoctypeSet.setWhere(sqlf.format());
				appdoctypeSet.reset();
				// A missing pair of application and document type is created so the link below has
				// a matching type; an existing pair is left unchanged.
				if(appdoctypeSet.isEmpty()){
					MboRemote appdoctype = appdoctypeSet.add();
					appdoctype.setValue("APP", app);
					appdoctype.setValue("DOCTYPE", doctype);
				}
				appdoctypeSet.save();
			}
			DoclinksSetRemote docLinksSet = (DoclinksSetRemote) obj.getMboSet("DOCLINKS");
			// Every row of the set, which is filtered to the requested document, is selected so
			// addDoclinksForSelectedDocinfo creates the link for that document.
			docInfoSet.selectAll();
			docLinksSet.addDoclinksForSelectedDocinfo((DocinfoSetRemote)docInfoSet, app, doctype);
			docLinksSet.save();
			// After saving, the link set is requeried by document id to read back the stored link,
			// and its first row is taken as the result.
			docLinksSet.setWhere("docinfoid = " + documentId);
			docLinksSet.reset();
			MboRemote doclink = docLinksSet.getMbo(0);
			doclink.getThisMboSet().save(); 
			// A null CHANGEDATE is reported as the current time. The document id and name are read
			// through the link's DOCINFO relationship.
			AttachDocumentCommandResponse resp = new AttachDocumentCommandResponse(clientid, doclink.getUniqueIDValue(), 
					doclink.getString("WEBURL"), (doclink.isNull("CHANGEDATE")?new Date():doclink.getDate("CHANGEDATE")),
					doclink.getLong("DOCINFO.DOCINFOID"), doclink.getString("DOCINFO.DOCUMENT"));
			return InformerObjectSerializer.getInstance().serialize(resp, InformerObjectSerializer.MARSHAL_PPRINT);
		} catch (MXException e) {
			NotifyConstants.INFORMER_LOGGER.error(e);
			throw new NotifyFault(e);
		} catch (RemoteException e) {
			NotifyConstants.INFORMER_LOGGER.error(e);
			throw new NotifyFault(e);
		} catch (JAXBException e) {
			NotifyConstants.INFORMER_LOGGER.error(e);
			throw new NotifyFault(e);
		} finally{
			NotifyUtil.closeAndCleanup(objSet);
			NotifyUtil.closeAndCleanup(docInfoSet);
			NotifyUtil.closeAndCleanup(appdoctypeSet);
			NotifyUtil.closeAndCleanup(maxappSet);
		}
	}

	@Override
	public String getName() {
		return "ATTACHDOCUMENT";
	}
	
	@SuppressWarnings("unused")
	private void setName(String name) {
	}
	
	@XmlElement(name = "objectName", namespace = "http://www.vallezo.com/maximo/notify", required = true)	
	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	@XmlElement(name = "recordId", namespace = "http://www.vallezo.com/maximo/notify", required = true)	
	public long getRecordId() {
		return recordId;
	}

	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	@XmlElement(name = "documentId", namespace = "http://www.vallezo.com/maximo/notify", required = true)	
	public long getDocumentId() {
		return documentId;
	}

	public void setDocumentId(long documentId) {
		this.documentId = documentId;
	}
	
	@XmlElement(name = "addFolderToType", namespace = "http://www.vallezo.com/maximo/notify")	
	public boolean isAddFolderToType() {
		return addFolderToType;
	}

	public void setAddFolderToType(boolean addFolderToType) {
		this.addFolderToType = addFolderToType;
	}
	
	@XmlElement(name = "doctype", namespace = "http://www.vallezo.com/maximo/notify")
	public String getDoctype() {
		return doctype;
	}

	public void setDoctype(String doctype) {
		this.doctype = doctype;
	}

	@XmlElement(name = "app", namespace = "http://www.vallezo.com/maximo/notify")
	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	@Override
    public String getVersion() {
        return "2.0.3";
    }

	@XmlElement(name = "clientid", namespace = "http://www.vallezo.com/maximo/notify")
	public String getClientid() {
		return clientid;
	}

	public void setClientid(String clientid) {
		this.clientid = clientid;
	}
}
