/* Stand-in for the host's psdi.app.doclink.DocinfoSetRemote: a set of DOCINFO (document) records. */
package psdi.app.doclink;

import psdi.mbo.MboSetRemote;

public interface DocinfoSetRemote extends MboSetRemote {
}
