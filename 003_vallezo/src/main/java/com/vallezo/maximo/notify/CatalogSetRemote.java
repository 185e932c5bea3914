/*
 * Remote interface for the catalog set, adding nothing to MboSetRemote.
 */
package com.vallezo.maximo.notify;

import psdi.mbo.MboSetRemote;

public interface CatalogSetRemote extends MboSetRemote{

}
