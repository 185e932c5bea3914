/*
 * Stand-in for the host's set of DOCLINKS records (the class registered for DOCLINKS): the attachments of
 * the owner record. addDoclinksForSelectedDocinfo links each selected document to the owner (OWNERTABLE,
 * OWNERID) with the given document type, copying the document's name and URL (its web URL, else its file).
 * Not rebuilt: document folders per application (APP is recorded as given), print-with-work-order flags,
 * document versions.
 */
package psdi.app.doclink;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.custapp.CustomMbo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class DoclinksSet extends MboSet implements DoclinksSetRemote {
    public DoclinksSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    @Override
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
        return new CustomMbo(ms);
    }

    public void addDoclinksForSelectedDocinfo(DocinfoSetRemote ds, String app, String doctype) throws MXException, RemoteException {
        MboRemote owner = getOwner();
        if (owner == null) throw new MXApplicationException("doclink", "noowner");
        for (Object o : ds.getSelection()) {
            MboRemote doc = (MboRemote) o;
            MboRemote link = add();
            link.setValue("OWNERTABLE", owner.getName());
            link.setValue("OWNERID", owner.getUniqueIDValue());
            link.setValue("DOCINFOID", doc.getUniqueIDValue());
            link.setValue("DOCUMENT", doc.getString("DOCUMENT"));
            link.setValue("DOCTYPE", doctype);
            link.setValue("APP", app);
            link.setValue("WEBURL", doc.isNull("WEBURL") ? doc.getString("URLNAME") : doc.getString("WEBURL"));
            link.setValue("CHANGEBY", getUserInfo().getUserName());
            link.setValue("CHANGEDATE", psdi.server.MXServer.getMXServer().getDate());
        }
    }
}
