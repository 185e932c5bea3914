/*
 * Remote interface for TrackingSet, adding nothing to MboSetRemote.
 */
package com.vallezo.maximo.notify;

import psdi.mbo.MboSetRemote;

public interface TrackingSetRemote extends MboSetRemote {

}
