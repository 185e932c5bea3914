/*
 * Carries one notification resource as a resource element in the notify namespace for JAXB
 * marshalling. It is filled either from a Maximo business object or from explicit values through
 * the seven-argument constructor or the setters. The creation date is kept as a Date and turned
 * into text only when the createdate element is read, and the record id goes out as the resourceid
 * attribute rather than as a child element.
 */
package com.vallezo.maximo.notify.xml;

import com.vallezo.maximo.notify.util.ISO8601Formatter;
import com.vallezo.maximo.notify.util.NotifyConstants;

import java.rmi.RemoteException;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

@XmlRootElement(name="resource", namespace="http://www.vallezo.com/maximo/notify")
public class ProfileResourceListValue {

	private String name;
	private int version;
	private String description;
	private Date createDate;
	private String type;
	private long recordid;
	private String langCode;
	
	/**
	 * JAXB needs this no-argument constructor; every field stays null or zero until it is set.
	 */
	public ProfileResourceListValue(){
		
	}
	
	
	
	/**
	 * Copies the attributes only when the object is based on ISNOTIFYRESOURCE; any other object
	 * leaves every field at null or zero. If a read throws, the error is logged and not rethrown,
	 * so fields read before the failing call keep their values and the rest stay at their
	 * defaults.
	 */
	public ProfileResourceListValue(MboRemote mbo) {
		try {
			if(mbo.isBasedOn("ISNOTIFYRESOURCE")){
				this.name = mbo.getString("NAME");
				this.description = mbo.getString("DESCRIPTION");
				this.version = mbo.getInt("VERSION");
				this.createDate = mbo.getDate("CREATEDATE");
				this.type = mbo.getString("RESOURCETYPE");
				// Takes the object's unique id rather than a named attribute; it becomes the
				// resourceid attribute.
				this.recordid = mbo.getUniqueIDValue();
				this.langCode = mbo.getString("LANGCODE");
			}
		} catch (RemoteException e) {
			NotifyConstants.INFORMER_LOGGER.error(e);
		} catch (MXException e) {
			NotifyConstants.INFORMER_LOGGER.error(e);
		}
	}


	public ProfileResourceListValue(String name, String description, int version,
                                    Date createDate, String type, long recordid, String langCode) {
		this.name = name;
		this.description = description;
		this.version = version;
		this.createDate = createDate;
		this.type = type;
		this.recordid = recordid;
		this.langCode = langCode;
	}
	
	@XmlElement(name="name",namespace="http://www.vallezo.com/maximo/notify")
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	@XmlElement(name="version",namespace="http://www.vallezo.com/maximo/notify")
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	@XmlElement(name="description",namespace="http://www.vallezo.com/maximo/notify")
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * Returns the text produced by ISO8601Formatter rather than the stored Date, so the XML
	 * carries that formatted form.
	 */
	@XmlElement(name="createdate",namespace="http://www.vallezo.com/maximo/notify")
	public String getCreateDate() {
		return ISO8601Formatter.format(this.createDate);
	}
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	@XmlElement(name="type",namespace="http://www.vallezo.com/maximo/notify")
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	@XmlElement(name="langcode",namespace="http://www.vallezo.com/maximo/notify")
	public String getLangCode() {
		return langCode;
	}
	public void setLangCode(String langCode) {
		this.langCode = langCode;
	}
	@XmlAttribute(name="resourceid")
	public long getRecordid() {
		return recordid;
	}
	public void setRecordid(long recordid) {
		this.recordid = recordid;
	}
}
