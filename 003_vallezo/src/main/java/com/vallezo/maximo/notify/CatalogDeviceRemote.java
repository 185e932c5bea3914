/*
 * Remote interface that extends MboRemote without declaring any methods of its own.
 */
package com.vallezo.maximo.notify;

import psdi.mbo.MboRemote;

public interface CatalogDeviceRemote extends MboRemote {

}
