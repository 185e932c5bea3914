/*
 * Applies a list of typed attribute values to the business record a notification points to, then
 * saves it. setNotifyMbo must be called first: it stores the notification and copies its unique id
 * into notificationId. execute reads RECORDID and OBJECTNAME from that notification, opens a
 * read-write set for the object type and fetches the record by unique id. It then sorts the values
 * with ValueComparator and sets each one by its declared type before a single save. Maximo and
 * remote errors surface as NotifyFault, and JAXB writes name, values and notificationId in that
 * order.
 */
package com.vallezo.maximo.notify.commands;

import com.vallezo.maximo.notify.UserNotification;
import com.vallezo.maximo.notify.security.SessionInfo;
import com.vallezo.maximo.notify.util.NotifyFault;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * An informer command that sets attribute values on the record referenced by a notification.
 */
@XmlRootElement(name = "command", namespace = "http://www.vallezo.com/maximo/notify")
@XmlType(propOrder = { "name", "values", "notificationId" }, namespace = "http://www.vallezo.com/maximo/notify")
public class SetValuesCommand extends SimplifiedCommand
{
    private static final String       NAME           = "SETVALUES";

    // Sorted in place by execute, so anyone holding this list sees the new order afterwards.
    private List<ValueDO>             values         = new LinkedList<ValueDO>();
    // Stays -1 until setNotifyMbo copies the notification's unique id.
    private long                      notificationId = -1;

    // Source of RECORDID, OBJECTNAME and USERID. Without it, execute does nothing.
    private UserNotification          mbo            = null;

    @Override
    @Nullable
    protected String execute(@NotNull UserInfo userInfo) throws NotifyFault
    {
        MboSetRemote mboSet = null;
        try
        {
            // With no values or no notification, nothing is read or saved and null is returned.
            if (values.size() > 0 && mbo != null)
            {
                long id = mbo.getLong("RECORDID");
                String objectName = mbo.getString("OBJECTNAME");
                String userId = mbo.getString("USERID");

                // USERID is only checked for null here and plays no part in opening the set.
                if (objectName == null)
                {
                    throw new MXApplicationException("informer", "statusChangeMissingObject");
                }
                if (userId == null)
                {
                    throw new MXApplicationException("informer", "statusChangeMissingUser");
                }

                mboSet = getNewReadWriteMboSet(objectName);
                // The record is found by its unique id, not by a key attribute. A missing record
                // fails with statusChangeMissingMbo.
                MboRemote obj = mboSet.getMboForUniqueId(id);

                if (obj == null)
                {
                    throw new MXApplicationException("informer", "statusChangeMissingMbo");
                }
                else
                {

                    Collections.sort(values, new ValueComparator());

                    for (ValueDO val : values)
                    {
                        long flag = val.getMboFlag();
                        // A positive flag uses the setValue overload that takes access modifier
                        // flags; zero or negative uses the plain overload. A type outside the five
                        // cases sets nothing for that entry.
                        if (flag > 0l)
                        {
                            switch (val.getType())
                            {
                                case STRING:
                                    obj.setValue(val.getAttribute(), val.getValue(), flag);
                                    break;
                                case DATETIME:
                                    obj.setValue(val.getAttribute(), val.getAsDate(), flag);
                                    break;
                                case DECIMAL:
                                    obj.setValue(val.getAttribute(), val.getAsDecimal(), flag);
                                    break;
                                case NUMBER:
                                    obj.setValue(val.getAttribute(), val.getAsNumber(), flag);
                                    break;
                                case BOOLEAN:
                                    obj.setValue(val.getAttribute(), val.getAsBoolean(), flag);
                                    break;
                            }
                        }
                        else
                        {
                            switch (val.getType())
                            {
                                case STRING:
                                    obj.setValue(val.getAttribute(), val.getValue());
                                    break;
                                case DATETIME:
                                    obj.setValue(val.getAttribute(), val.getAsDate());
                                    break;
                                case DECIMAL:
                                    obj.setValue(val.getAttribute(), val.getAsDecimal());
                                    break;
                                case NUMBER:
                                    obj.setValue(val.getAttribute(), val.getAsNumber());
                                    break;
                                case BOOLEAN:
                                    obj.setValue(val.getAttribute(), val.getAsBoolean());
                                    break;
                            }
                        }
                    }
                    // One save after all values are set. If any setValue throws, nothing is saved
                    // and the set is still closed below.
                    mboSet.save();
                }
            }
        }
        catch (MXException e)
        {
            throw new NotifyFault(e);
        }
        catch (RemoteException e)
        {
            throw new NotifyFault(e);
        }
        finally
        {
            if (mboSet != null)
            {
                try
                {
                    // Close failures are ignored so they cannot replace the result or a fault
                    // already being thrown.
                    mboSet.close();
                }
                catch (Exception e)
                {

                }
            }
        }
        return null;
    }

    @Override
    @XmlElement(name = "name", namespace = "http://www.vallezo.com/maximo/notify", required = true)
    public String getName()
    {
        return NAME;
    }

    // Incoming names are dropped, and getName always reports SETVALUES.
    private void setName(String name)
    {
        // do nothing
    }

    @Override
    public String getSchemaPath()
    {
        return "/resources/schemas/notify.xsd";
    }

    @Override
    public void setNotifyMbo(UserNotification mbo) throws MXException, RemoteException
    {
        this.mbo = mbo;
        // The superclass version is not called; only the notification and its id are kept.
        notificationId = mbo.getUniqueIDValue();
    }

    @Override
    public String getVersion()
    {
        return "1.0.0";
    }

    @XmlElement(name = "notifcationid", namespace = "http://www.vallezo.com/maximo/notify")
    public long getNotificationId()
    {
        return notificationId;
    }

    public void setNotificationId(long notificationId)
    {
        this.notificationId = notificationId;
    }

    @XmlElementWrapper(name = "values", namespace = "http://www.vallezo.com/maximo/notify")
    @XmlElement(name = "value", namespace = "http://www.vallezo.com/maximo/notify")
    public List<ValueDO> getValues()
    {
        return values;
    }

    public void setValues(List<ValueDO> values)
    {
        this.values = values;
    }

    public void addValue(ValueDO value)
    {
        // Recreates the list if setValues left it null.
        if (values == null)
            values = new LinkedList<ValueDO>();

        values.add(value);
    }

    // The session is ignored.
    public void setSession(SessionInfo session)
    {
        // do nothing
    }
}
