/* Stand-in for the host's psdi.app.doclink.DoclinksSetRemote: the attachments (DOCLINKS) of a record. */
package psdi.app.doclink;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface DoclinksSetRemote extends MboSetRemote {
    void addDoclinksForSelectedDocinfo(DocinfoSetRemote ds, String app, String doctype) throws MXException, RemoteException;
}
