/*
 * Payload body: a content root holding one object element per NotificationObject, written directly
 * under the root in insertion order.
 */
package com.vallezo.maximo.notify.xml;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "content", namespace = "http://www.vallezo.com/maximo/notify")
@XmlType( propOrder = "objects", namespace = "http://www.vallezo.com/maximo/notify" ) 
public class NotificationContent {
    List<NotificationObject> objects = new LinkedList<NotificationObject>();

    public NotificationContent() {
    }

    @XmlElement(name = "object", namespace = "http://www.vallezo.com/maximo/notify")
    public List<NotificationObject> getObjects() {
        return objects;
    }

    /**
     * Replaces the whole list. The list passed in is stored as it is, so later changes made to it
     * by the caller show up here.
     */
    public void setObject(List<NotificationObject> objects) {
        this.objects = objects;
    }
    
    /**
     * Relies on objects being non-null. That holds from construction unless setObject was given
     * null.
     */
    public void addObject(NotificationObject object) {  
        objects.add(object);
    }
}
