/*
 * Lists notification definitions under a notificationdefinitions root, as the class comment sample
 * shows. There is no wrapper element, so each notificationdefinition sits directly under the root.
 * The list is null until addDefinition or setDefinitions provides one, and until then
 * getDefinitions returns null.
 */
package com.vallezo.maximo.notify.xml;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <notificationdefinitions>
 *   <notificationdefinition>
 *     <notificationname>WORKORDERCHANGEWITHLOCATIONXML</notificationname>
 *     <description>Work Order Change with Location</description>
 *   </notificationdefinition>
 *   <notificationdefinition>
 *     <notificationname>WORKORDERCHANGEWITHASSETXML</notificationname>
 *     <description>Work Order Change with Asset</description>
 *   </notificationdefinition>
 * </notificationdefinitions>
 */
@XmlRootElement( name = "notificationdefinitions", namespace = "http://www.vallezo.com/maximo/notify" )
@XmlType( propOrder = "definitions", namespace = "http://www.vallezo.com/maximo/notify" )
public class NotificationDefinitions {
    
    private List<NotificationDefinition> definitions = null;
    
    public NotificationDefinitions() {}
    
    /**
     * Creates a LinkedList on first use and appends to it, so the order of the calls becomes the
     * order of the output. Adding the location definition and then the asset definition gives the
     * two-entry sample.
     */
    public void addDefinition(NotificationDefinition definition) {
        if (definitions == null)
            definitions = new LinkedList<NotificationDefinition>();
        
        definitions.add(definition);
    }

    @XmlElement(name = "notificationdefinition", namespace = "http://www.vallezo.com/maximo/notify")
    public List<NotificationDefinition> getDefinitions() {
        return definitions;
    }

    public void setDefinitions(List<NotificationDefinition> definitions) {
        this.definitions = definitions;
    }
}
