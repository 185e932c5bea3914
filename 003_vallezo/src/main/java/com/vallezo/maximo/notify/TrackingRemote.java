/*
 * Remote interface for Tracking, declaring nothing beyond MboRemote.
 */
package com.vallezo.maximo.notify;

import psdi.mbo.MboRemote;

public interface TrackingRemote extends MboRemote {

}
