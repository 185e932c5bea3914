package com.vallezo.maximo.notify;

import psdi.mbo.MboSetRemote;

/**
 * MBO Remote interface for {@link FileFragmentSet}.
 */

public interface FileFragmentSetRemote extends MboSetRemote {

}
