/*
 * Stand-in for the host's psdi.mbo.MAXTableDomain: a field class whose valid values are the rows of another
 * object. setRelationship(object, where) gives the validation query (its :attr binds come from the record),
 * setListCriteria the lookup list, setKeyMap/setLookupKeyMapInOrder which list attributes fill which fields.
 */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class MAXTableDomain extends MboValueAdapter {
    private String objectName;
    private String relationWhere;
    private String listCriteria;
    private String[] targetAttrs;
    private String[] sourceAttrs;

    public MAXTableDomain(MboValue mv) {
        super(mv);
    }

    public void setRelationship(String objectName, String where) {
        this.objectName = objectName;
        this.relationWhere = where;
    }

    public void setKeyMap(String objectName, String[] target, String[] src) {
        if (this.objectName == null) this.objectName = objectName;
        this.targetAttrs = target;
        this.sourceAttrs = src;
    }

    public void setLookupKeyMapInOrder(String[] target, String[] src) {
        this.targetAttrs = target;
        this.sourceAttrs = src;
    }

    public void setListCriteria(String where) { this.listCriteria = where; }

    public String getListCriteria() { return listCriteria; }

    /** A non-null value must match a row of the relationship, else "system#notvalid". */
    @Override
    public void validate() throws MXException, RemoteException {
        if (objectName == null || mboValue.isNull()) return;
        MboSet set = mboValue.getMbo().newSet(objectName, "", relationWhere == null ? "" : relationWhere);
        try {
            if (set.isEmpty()) {
                throw new MXApplicationException("system", "notvalid", new Object[]{mboValue.getString(), mboValue.info.title});
            }
        } finally {
            set.close();
        }
    }

    @Override
    public boolean hasList() throws MXException, RemoteException {
        return objectName != null;
    }

    /** The rows of the domain's object meeting the list criteria (binds from the record). */
    @Override
    public MboSetRemote getList() throws MXException, RemoteException {
        if (objectName == null) return null;
        return mboValue.getMbo().newSet(objectName, "", listCriteria == null ? "" : listCriteria);
    }

    /** Fills each target field from the chosen row through the key map, else this field from the same attribute. */
    @Override
    public void setValueFromLookup(MboRemote source) throws MXException, RemoteException {
        if (targetAttrs == null) {
            super.setValueFromLookup(source);
            return;
        }
        for (int i = 0; i < targetAttrs.length && i < sourceAttrs.length; i++) {
            if (targetAttrs[i] != null && !targetAttrs[i].isEmpty()) {
                getMboValue(targetAttrs[i]).setValue(source.getString(sourceAttrs[i]));
            }
        }
    }
}
