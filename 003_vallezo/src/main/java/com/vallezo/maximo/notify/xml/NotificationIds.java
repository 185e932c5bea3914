/*
 * Collects NotificationId entries under a notifications root, writing each one as a notification
 * element. The backing LinkedList is made on the first addId, so getIds returns null until then
 * unless setIds has supplied a list.
 */
package com.vallezo.maximo.notify.xml;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="notifications", namespace="http://www.vallezo.com/maximo/notify")
@XmlType(propOrder = {"ids"}, namespace="http://www.vallezo.com/maximo/notify")
public class NotificationIds 
{
	private List<NotificationId> ids = null;
	
	@XmlElement(name="notification", namespace="http://www.vallezo.com/maximo/notify")
	public List<NotificationId> getIds() {
		return ids;
	}
	public void setIds(List<NotificationId> ids) {
		this.ids = ids;
	}
	
	public void addId(NotificationId id)
	{
		if(ids == null)
			ids = new LinkedList<NotificationId>();
		
		ids.add(id);
	}
}
