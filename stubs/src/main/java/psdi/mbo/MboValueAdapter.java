/*
 * Stand-in for the host's psdi.mbo.MboValueAdapter: the base of field classes. The framework builds one per
 * attribute named in maxattribute.classname and calls initValue() when the record is loaded or added,
 * validate() then action() on each change, hasList()/getList()/smartFill() for lookups and
 * setValueFromLookup() when a lookup row is chosen. The base hooks do nothing, as the host's do.
 */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

public class MboValueAdapter {
    protected MboValue mboValue;

    public MboValueAdapter() {
    }

    public MboValueAdapter(MboValue mv) {
        this.mboValue = mv;
    }

    public MboValue getMboValue() { return mboValue; }

    /** A sibling field of the same record. */
    public MboValue getMboValue(String attr) throws MXException, RemoteException {
        return mboValue.getMbo().getMboValue(attr);
    }

    public void initValue() throws MXException, RemoteException {
    }

    public void validate() throws MXException, RemoteException {
    }

    public void action() throws MXException, RemoteException {
    }

    public boolean hasList() throws MXException, RemoteException {
        return false;
    }

    public MboSetRemote getList() throws MXException, RemoteException {
        return null;
    }

    /** The rows of the list whose value for this attribute equals (exact) or starts with the value. */
    public MboSetRemote smartFill(String value, boolean exact) throws MXException, RemoteException {
        MboSetRemote list = getList();
        if (list == null) return null;
        String attr = list.getMboSetInfo().getMboValueInfo(mboValue.getName()) != null ? mboValue.getName() : list.getKeyAttributes()[0];
        list.setQbe(attr, exact ? "=" + value : value + "%");
        list.reset();
        return list;
    }

    /** Takes the value of the same attribute from the chosen row. */
    public void setValueFromLookup(MboRemote source) throws MXException, RemoteException {
        mboValue.setValue(source.getString(mboValue.getName()));
    }
}
