package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.xml.InstrumentData;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * Key names under which readings are looked up in InstrumentData. An implementation copies the
 * readings it finds onto the device record.
 */
public interface InstrumentCollector {
  public static final String LATITUDE = "latitude"; //$NON-NLS-1$
  public static final String LONGITUDE = "longitude"; //$NON-NLS-1$
  public static final String ALTITUDE = "altitude"; //$NON-NLS-1$
  public static final String HEADING = "heading"; //$NON-NLS-1$
  public static final String HACCURACY = "haccuracy"; //$NON-NLS-1$
  public static final String VACCURACY = "vaccuracy"; //$NON-NLS-1$
  public static final String SPEED = "speed"; //$NON-NLS-1$
  public static final String TIMESTAMP = "timestamp"; //$NON-NLS-1$
  public static final String BATTERY_LEVEL = "batterylevel"; //$NON-NLS-1$

  /**
   * Records the instrument readings onto the device.
   * 
   * @param device
   *          Maximo device bean
   * @param data
   *          instrument readings
   * @throws MXException
   * @throws RemoteException
   */
  String recordInstrumentData(DeviceRemote device, InstrumentData data)
          throws MXException, RemoteException;
}
