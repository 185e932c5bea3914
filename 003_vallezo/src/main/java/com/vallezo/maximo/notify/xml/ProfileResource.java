/*
 * Describes one chunk of a larger resource: size, offset and length are written as attributes, and
 * the chunk content is written as a data child held in a ProfileResourceFragment. Callers pass
 * either raw bytes, which are Base64-encoded here, or text already in Base64. Both constructors
 * pass the same offset and length on to the fragment.
 */
package com.vallezo.maximo.notify.xml;

import com.vallezo.maximo.notify.util.codec.Base64;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="profileresouce", namespace="http://www.vallezo.com/maximo/notify")
public class ProfileResource 
{
	private long size;
	private long offset;
	private long length;
	private ProfileResourceFragment data;
	
	public ProfileResource(){}
	
	public ProfileResource(long size, long offset, long length, byte[] data)
	{
		// Encodes the raw bytes to a Base64 string before wrapping them, so both constructors
		// store the content in the same text form.
		this.data = new ProfileResourceFragment(Base64.encodeBase64String(data),offset,length);
		this.size = size;
		this.offset = offset;
		this.length = length;
	}
	
	public ProfileResource(long size, long offset, long length, String base64Data)
	{
		this.data = new ProfileResourceFragment(base64Data,offset,length);
		this.size = size;
		this.offset = offset;
		this.length = length;
	}
	
	@XmlElement(name="data", namespace="http://www.vallezo.com/maximo/notify")
	public ProfileResourceFragment getData() {
		return data;
	}
	public void setData(ProfileResourceFragment data) {
		this.data = data;
	}
	@XmlAttribute(name="size")
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	@XmlAttribute(name="offset")
	public long getOffset() {
		return offset;
	}
	public void setOffset(long offset) {
		this.offset = offset;
	}
	@XmlAttribute(name="length")
	public long getLength() {
		return length;
	}
	public void setLength(long length) {
		this.length = length;
	}
	
}
