package com.vallezo.maximo.util;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 *
 * Iterate over an MboSet instance.  If the MboSet has a filter in place, jumps
 * to iterating over the unfiltered "inverse".
 * 
 */
public class MboSetUnfilteredIterator<E extends MboRemote>
        extends MboSetConcatIterator<E> {

    public MboSetUnfilteredIterator(MboSetRemote mbosetRemote) throws RemoteException, MXException {
        // Both sets are handed over at once, so an empty filtered set still leads on to the inverse.
        super(withInverse(mbosetRemote));
    }

    private static MboSetRemote[] withInverse(MboSetRemote mbosetRemote) throws RemoteException, MXException {
        // Null when there is no filter, and then only the original set is read.
        MboSetRemote inverse = inverse(mbosetRemote);
        return inverse == null ? new MboSetRemote[] { mbosetRemote } : new MboSetRemote[] { mbosetRemote, inverse };
    }

    private static MboSetRemote inverse(MboSetRemote filtered) throws RemoteException, MXException {
        // The inverse set is fetched through the owner, so a set without an owner is rejected.
        MboRemote owner = filtered.getOwner();
        if (owner == null) {
            throw new IllegalStateException("Owner expected");
        }

        MboSetRemote rc = null;
        // A filter exists when a QBE is set or the user where clause is non-empty.
        if (filtered.hasQbe() || !filtered.getUserWhere().equals("")) {
            // Keeps the relationship clause and negates the user and QBE filter, selecting the
            // records the filter hides.
            String sql = filtered.getRelationship()
                    + " and not (" + filtered.getUserAndQbeWhere() + ")";

            rc = owner.getMboSet("$unfiltered_" + filtered.getRelationName(),
                    filtered.getName(), sql);
        }
        return rc;
    }

}
