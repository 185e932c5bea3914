/* Stand-in for the host's psdi.common.commtmplt.CommTemplateRemote: a communication template. */
package psdi.common.commtmplt;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface CommTemplateRemote extends MboRemote {
    String convertSendTo(String type, MboRemote mbo) throws MXException, RemoteException;
}
