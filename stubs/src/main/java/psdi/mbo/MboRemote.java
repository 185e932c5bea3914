/* Stand-in for the host's psdi.mbo.MboRemote: one record of a business object (implemented by Mbo). */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.security.UserInfo;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

public interface MboRemote {
    String getName() throws RemoteException;
    boolean isBasedOn(String objectName) throws RemoteException;
    UserInfo getUserInfo() throws RemoteException;
    MboRemote getOwner() throws RemoteException;
    MboSetRemote getThisMboSet() throws RemoteException;
    MXTransaction getMXTransaction() throws RemoteException;

    long getUniqueIDValue() throws MXException, RemoteException;
    String getUniqueIDName() throws MXException, RemoteException;
    void generateAutoKey() throws MXException, RemoteException;

    String getString(String attr) throws MXException, RemoteException;
    long getLong(String attr) throws MXException, RemoteException;
    int getInt(String attr) throws MXException, RemoteException;
    float getFloat(String attr) throws MXException, RemoteException;
    double getDouble(String attr) throws MXException, RemoteException;
    boolean getBoolean(String attr) throws MXException, RemoteException;
    Date getDate(String attr) throws MXException, RemoteException;
    byte[] getBytes(String attr) throws MXException, RemoteException;
    boolean isNull(String attr) throws MXException, RemoteException;
    String getNaryMboValueAsString(String expr) throws MXException, RemoteException;
    MboValueData getMboValueData(String attr) throws MXException, RemoteException;
    boolean isModified(String attr) throws MXException, RemoteException;

    void setValue(String attr, String v) throws MXException, RemoteException;
    void setValue(String attr, String v, long flags) throws MXException, RemoteException;
    void setValue(String attr, long v) throws MXException, RemoteException;
    void setValue(String attr, long v, long flags) throws MXException, RemoteException;
    void setValue(String attr, int v) throws MXException, RemoteException;
    void setValue(String attr, int v, long flags) throws MXException, RemoteException;
    void setValue(String attr, short v, long flags) throws MXException, RemoteException;
    void setValue(String attr, byte v, long flags) throws MXException, RemoteException;
    void setValue(String attr, float v, long flags) throws MXException, RemoteException;
    void setValue(String attr, double v) throws MXException, RemoteException;
    void setValue(String attr, double v, long flags) throws MXException, RemoteException;
    void setValue(String attr, boolean v) throws MXException, RemoteException;
    void setValue(String attr, boolean v, long flags) throws MXException, RemoteException;
    void setValue(String attr, Date v) throws MXException, RemoteException;
    void setValue(String attr, Date v, long flags) throws MXException, RemoteException;
    void setValue(String attr, byte[] v) throws MXException, RemoteException;
    void setValue(String attr, byte[] v, long flags) throws MXException, RemoteException;
    void setValueNull(String attr) throws MXException, RemoteException;
    void setValueNull(String attr, long flags) throws MXException, RemoteException;
    void setFieldFlag(String attr, long flag, boolean state) throws MXException, RemoteException;
    void setFieldFlag(String[] attrs, long flag, boolean state) throws MXException, RemoteException;

    MboSetRemote getMboSet(String rel) throws MXException, RemoteException;
    MboSetRemote getMboSet(String rel, String objectName) throws MXException, RemoteException;
    MboSetRemote getMboSet(String rel, String objectName, String where) throws MXException, RemoteException;
    MboSetRemote getList(String attr) throws MXException, RemoteException;

    void delete() throws MXException, RemoteException;
    void delete(long flags) throws MXException, RemoteException;
    void undelete() throws MXException, RemoteException;
    boolean toBeAdded() throws RemoteException;
    boolean toBeDeleted() throws RemoteException;
    boolean toBeUpdated() throws RemoteException;
    void setModified(boolean b) throws RemoteException;
    void setFlag(long flag, boolean state) throws RemoteException;
    boolean isFlagSet(long flag) throws RemoteException;
    boolean isSelected() throws MXException, RemoteException;
    void select() throws MXException, RemoteException;
    void unselect() throws MXException, RemoteException;
}
