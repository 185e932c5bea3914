/*
 * JAXB-bound, serializable record of one catalog queue entry: an id, a sequence, a delete flag, an
 * optional catalog data id and an optional XML payload. When XML is present,
 * getCatalogObjectFromXml unmarshals it through the shared InformerObjectSerializer using the
 * nested policy, then stamps the entry's sequence onto the resulting CatalogObject.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.InformerObjectSerializer;
import com.vallezo.maximo.notify.util.InformerObjectSerializer.UnmarshallingPolicy;
import com.vallezo.maximo.notify.xml.CatalogObject;

import java.io.Serializable;
import java.io.StringReader;

import javax.xml.bind.JAXBException;
import javax.xml.bind.PropertyException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

@XmlRootElement(name = "entry", namespace = "http://www.vallezo.com/maximo/notify")
public class CatalogEntry implements Serializable{

	/**
	 * Stateless policy, shared by every entry, for unmarshalling the XML payload.
	 */
	public static final CatalogObjectUnmarshallingPolicy POLICY_UNMARSHALL_CATALOG_OBJECT = new CatalogObjectUnmarshallingPolicy();
	private static final long serialVersionUID = 5653563649634099333L;
	private long id;
	private boolean delete;
	private long sequence;
	private String xml;
	/**
	 * Stays -1 unless the data-id constructor or the setter supplies a value.
	 */
	private long catalogDataId = -1;
	
	/**
	 * No-argument constructor that JAXB needs to create instances.
	 */
	public CatalogEntry(){}

	public CatalogEntry(long id, long sequence){
		this(id,sequence,false);
	}
	
	public CatalogEntry(long id, long sequence, boolean delete){
		this.id = id;
		this.delete = delete;
		this.sequence = sequence;
	}
	
	public CatalogEntry(long id, long sequence, boolean delete, long catalogDataId){
		this.id = id;
		this.delete = delete;
		this.sequence = sequence;
		this.catalogDataId = catalogDataId;
	}

	/**
	 * Blank or whitespace-only XML is stored as null, so hasXmlRepresentation reports false for
	 * it.
	 */
	public CatalogEntry(long id, long sequence, boolean delete, String xml) {
		this.id = id;
		this.delete = delete;
		this.sequence = sequence;
		this.xml = (xml == null || xml.trim().isEmpty()) ? null : xml;
	}

	@XmlElement(name = "dataid", namespace = "http://www.vallezo.com/maximo/notify")
	public long getCatalogDataId() {
		return catalogDataId;
	}

	public void setCatalogDataId(long catalogDataId) {
		this.catalogDataId = catalogDataId;
	}
	
	@XmlElement(name = "id", namespace = "http://www.vallezo.com/maximo/notify")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	@XmlElement(name = "delete", namespace = "http://www.vallezo.com/maximo/notify")
	public boolean isDelete() {
		return delete;
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
	}
	
	@XmlElement(name = "sequence", namespace = "http://www.vallezo.com/maximo/notify")
	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}
	
	@XmlElement(name = "xml", namespace = "http://www.vallezo.com/maximo/notify")
	public String getXml() {
		return xml;
	}

	/**
	 * Unlike the constructor, the setter stores blank strings as given, which is why
	 * hasXmlRepresentation trims again.
	 */
	public void setXml(String xml) {
		this.xml = xml;
	}
	
	public boolean hasXmlRepresentation(){
		return getXml() != null && !getXml().trim().isEmpty();
	}
	
	/**
	 * The entry's sequence overwrites the one on the unmarshalled object, so the returned
	 * CatalogObject always carries this entry's sequence. The result is whatever useUnmarshaller
	 * returns, cast to CatalogObject.
	 */
	public CatalogObject getCatalogObjectFromXml() throws JAXBException, XMLStreamException{
		InformerObjectSerializer serializer = InformerObjectSerializer.getInstance();
		CatalogObject catObj = (CatalogObject) serializer.deserialize(getXml(), POLICY_UNMARSHALL_CATALOG_OBJECT);
		catObj.setSeqeunce(this.getSequence());
		return catObj;
	
	}
	
	/**
	 * Leaves the unmarshaller unconfigured. It reads the string through an XMLStreamReader from
	 * the serializer's XMLInputFactory and unmarshals it with CatalogObject as the declared type,
	 * so the root element name need not match a mapped root.
	 */
	public static class CatalogObjectUnmarshallingPolicy implements UnmarshallingPolicy<String>{

		@Override
		public boolean modifiesConfiguration() {
			return false;
		}

		@Override
		public void configureUnmarshaller(final Unmarshaller u) throws PropertyException{}

		@Override
		public CatalogObject useUnmarshaller(Unmarshaller u, String o) throws JAXBException, XMLStreamException {
			XMLStreamReader xsr = InformerObjectSerializer.getInstance().getXMLInputFactory().createXMLStreamReader(new StringReader(o));
			return u.unmarshal(xsr, CatalogObject.class).getValue();
		}
		
	}
}
