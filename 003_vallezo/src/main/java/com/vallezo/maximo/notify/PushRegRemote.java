package com.vallezo.maximo.notify;

import psdi.mbo.MboRemote;

/**
 * Remote contract for PushReg; it adds nothing beyond MboRemote.
 */
public interface PushRegRemote extends MboRemote {

}
