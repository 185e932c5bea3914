package com.vallezo.maximo.notify;

import psdi.mbo.MboRemote;

/**
 * Remote actions and attributes for a NotifySessionCatalog
 */
public interface NotifySessionCatalogRemote extends MboRemote {

}
