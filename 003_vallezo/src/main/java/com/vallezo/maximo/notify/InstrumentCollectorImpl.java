package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.xml.InstrumentData;
import com.vallezo.maximo.notify.xml.InstrumentReading;

import java.rmi.RemoteException;
import java.text.ParseException;

import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Allows instrument values from incoming device messages to be carried into Informer Device
 * persistent storage.
 */
public class InstrumentCollectorImpl implements InstrumentCollector {

  /**
   * @see com.vallezo.maximo.notify.InstrumentCollector#recordInstrumentData(com.vallezo.maximo.notify.DeviceRemote,
   *      com.vallezo.maximo.notify.xml.InstrumentData)
   */
  @Override
  public String recordInstrumentData(DeviceRemote device, InstrumentData data)
          throws MXException, RemoteException {
    
    // Altitude.  If not present, no update is made
    InstrumentReading reading = data.getReading(ALTITUDE);
    // Absent readings leave the previously stored value. After a partial message the device can
    // therefore hold readings from different messages, while TIMESTAMPREADING reflects only the
    // latest one.
    if (reading != null) {
      device.setValue("ALTITUDE", reading.getValueAsDouble().doubleValue());
    }

    // Battery level.  If not present, no update is made
    reading = data.getReading(BATTERY_LEVEL);
    if (reading != null) {      
      device.setValue("BATTERYLEVEL", reading.getValueAsInt().intValue());
    }

    // Horizontal accuracy.  If not present, no update is made
    reading = data.getReading(HACCURACY);
    if (reading != null) {
      device.setValue("HACCURACY", reading.getValueAsDouble().doubleValue());
    }

    // Heading.  If not present, no update is made
    reading = data.getReading(HEADING);
    if (reading != null) {            
      device.setValue("HEADING", reading.getValueAsDouble().doubleValue());
    }

    // Latitude.  If not present, no update is made
    reading = data.getReading(LATITUDE);
    if (reading != null) {      
      device.setValue("LATITUDE", reading.getValueAsDouble().doubleValue());
    }

    // Longitude.  If not present, no update is made
    reading = data.getReading(LONGITUDE);
    if (reading != null) {
      device.setValue("LONGITUDE", reading.getValueAsDouble().doubleValue());
    }

    // Speed.  If not present, no update is made
    reading = data.getReading(SPEED);
    if (reading != null) {      
      device.setValue("SPEED", reading.getValueAsDouble().doubleValue());
    }

    // Timestamp reading.  If not present, use the current system time
    reading = data.getReading(TIMESTAMP);
    // TIMESTAMPREADING is written on every call. A missing or unparsable reading falls back to
    // server time, so the timestamp always marks when the last message was handled.
    if (reading != null) {
      try {
        device.setValue("TIMESTAMPREADING", reading.getValueAsDate());
      } catch (ParseException e) {
        // A bad timestamp is logged rather than thrown, so the readings already set above are
        // kept.
        NotifyConstants.INFORMER_LOGGER.warn("Error getting timestamp for instrument reading", e);
        device.setValue("TIMESTAMPREADING",
                        MXServer.getMXServer().getDate()); // default to current system time
      }
    } else {
      device.setValue("TIMESTAMPREADING",
                      MXServer.getMXServer().getDate()); // default to current system time
    }

    // Vertical accuracy.  If not present, no update is made.
    reading = data.getReading(VACCURACY);
    if (reading != null) {
      device.setValue("VACCURACY", reading.getValueAsDouble().doubleValue());
    }

    // All effects are values set on the device. This method never saves it, and it always returns
    // null.
    return null;
  }
}
