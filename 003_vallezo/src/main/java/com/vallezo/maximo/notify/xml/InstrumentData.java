/*
 * Holds InstrumentReading entries for JAXB as a readings wrapper containing reading elements. It
 * builds the list on demand and looks readings up by key.
 */
package com.vallezo.maximo.notify.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "instrumentdata", namespace = "http://www.vallezo.com/maximo/notify")
public class InstrumentData {

    private List<InstrumentReading> data = null;
    
    public InstrumentData() {}

    @XmlElementWrapper(name = "readings", namespace = "http://www.vallezo.com/maximo/notify")
    @XmlElement(name = "reading", namespace = "http://www.vallezo.com/maximo/notify")
    public List<InstrumentReading> getData() {
        return data;
    }

    public void setData(List<InstrumentReading> data) {
        this.data = data;
    }
    
    public void addReading( InstrumentReading reading ) {
        
        if (data == null)
            data = new ArrayList<InstrumentReading>();
        
        data.add(reading);
    }
    
    /**
     * Returns the first reading whose key equals name, ignoring case. With readings keyed "Temp"
     * then "TEMP", getReading("temp") returns the "Temp" one. Readings with a null key are
     * skipped, and a null list or no match gives null.
     */
    public InstrumentReading getReading( String name ) {
        
        if (data != null) {

            // The loop walks a copy taken here, so later changes to data do not affect this scan.
            ArrayList<InstrumentReading> tmp = new ArrayList<InstrumentReading>(data);
            for(InstrumentReading reading : tmp)
                if (reading.getKey() != null && reading.getKey().equalsIgnoreCase(name))
                    return reading;

            return null;
        }
        
        return null;
    }
}
