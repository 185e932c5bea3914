/*
 * Remote interface for NotifyAttribute that adds no methods beyond MboRemote.
 */
package com.vallezo.maximo.notify;

import psdi.mbo.MboRemote;

public interface NotifyAttributeRemote extends MboRemote {

}
