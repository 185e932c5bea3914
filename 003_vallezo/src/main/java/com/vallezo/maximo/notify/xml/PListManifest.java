/*
 * Builds a property-list document that describes one downloadable software package, using five
 * strings held in fields. The url goes into the assets entry, and bundle, version, subtitle and
 * title go into the metadata dictionary. generatePlist assembles the JDOM tree and getXml
 * pretty-prints it to a string, so the fields must be set before either method is called.
 */
package com.vallezo.maximo.notify.xml;

import java.io.IOException;
import java.io.StringWriter;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class PListManifest
{
	private String version = null;
	private String url = null;
	private String bundle = null;
	private String subtitle = null;
	private String title = null;
	
	public PListManifest()
	{
		
	}
	
	public PListManifest(String title, String subtitle, String bundle, String url , String version)
	{
		this.title = title;
		this.subtitle = subtitle;
		this.bundle = bundle;
		this.url = url;
		this.version = version;
	}
	
	/**
	 * Renders a fresh document from the current field values on every call. IOException comes from
	 * the signature of XMLOutputter.output; writing to a StringWriter does not itself fail.
	 */
	public String getXml() throws IOException
	{
	   XMLOutputter out = new XMLOutputter();
	   StringWriter sw = new StringWriter();
	   out.setFormat(Format.getPrettyFormat());
	   out.output(this.generatePlist(), sw);
	   return sw.toString();
	}
	
	/**
	 * Builds the nesting plist > dict{items} > array > dict{assets: array > dict{kind, url},
	 * metadata: dict{...}}. In a plist dict each key element must be followed directly by its
	 * value element, so the order of the addContent calls matters.
	 */
	public Document generatePlist()
	{
		
		Document doc = new Document();
		Element plist = new Element("plist");
		// Sets the format version of the plist root to a fixed 1.0, which has nothing to do with
		// the bundle version field.
		plist.setAttribute("version","1.0");
		
		Element dict = new Element("dict");
		dict.addContent(new Element("key").setText("items"));
		
		Element array = new Element("array");
		
		Element childDict = new Element("dict");
		childDict.addContent(new Element("key").setText("assets"));
		Element childArray = new Element("array");
		Element grandChildDict = new Element("dict");
		grandChildDict.addContent(new Element("key").setText("kind"));
		grandChildDict.addContent(new Element("string").setText("software-package"));
		grandChildDict.addContent(new Element("key").setText("url"));
		grandChildDict.addContent(new Element("string").setText(this.url));
		childArray.addContent(grandChildDict);
		childDict.addContent(childArray);
		
		childDict.addContent(new Element("key").setText("metadata"));
		Element metaDict = new Element("dict");
		metaDict.addContent(new Element("key").setText("bundle-identifier"));
		metaDict.addContent(new Element("string").setText(this.bundle));
		metaDict.addContent(new Element("key").setText("bundle-version"));
		metaDict.addContent(new Element("string").setText(this.version));
		metaDict.addContent(new Element("key").setText("kind"));
		metaDict.addContent(new Element("string").setText("software"));
		metaDict.addContent(new Element("key").setText("subtitle"));
		metaDict.addContent(new Element("string").setText(this.subtitle));
		metaDict.addContent(new Element("key").setText("title"));
		metaDict.addContent(new Element("string").setText(this.title));
		childDict.addContent(metaDict);
		array.addContent(childDict);
		dict.addContent(array);
		plist.addContent(dict);
		doc.setRootElement(plist);
		// Attaches the standard property-list DOCTYPE with its public and system identifiers.
		DocType doctype = new DocType("plist","-//Apple//DTD PLIST 1.0//EN","http://www.apple.com/DTDs/PropertyList-1.0.dtd");
		doc.setDocType(doctype);
		return doc;
	}
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getBundle() {
		return bundle;
	}

	public void setBundle(String bundle) {
		this.bundle = bundle;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
}
