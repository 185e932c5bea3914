package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.codec.Base64;

import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.Locale;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The MBO for application deploy entities.
 */
public class ApplicationDeploy extends Mbo {

    /**
     * The serialVersionUID.
     */
    private static final long serialVersionUID = 5469905100617513378L;

    /**
     * Default constructor.
     * 
     * @param ms The MboSet to associate this MBO with.
     * @throws RemoteException Thrown if a communications or other unanticipated remote error occurs.
     */
    public ApplicationDeploy(MboSet ms) throws RemoteException {
        super(ms);
    }

    /**
     * Sets the parent notify ID if the owner is notify
     */
    @Override
    public void add() throws MXException, RemoteException {
        super.add();
        // NOTIFYID is filled only when the owner is based on ISNOTIFY. Under any other owner, or
        // with no owner, it stays unset.
        if (getOwner() != null && getOwner().isBasedOn("ISNOTIFY")) {
            setValue("NOTIFYID", getOwner().getUniqueIDValue());
        }
    }

    /**
     * This Mbo's save method, overridden to do the following to the Mbo being saved:
     * <ul>
     * <li>Set the <strong>UPDATED</strong> field to the current time</li>
     * <li>If the deploy Application bit stream exists set the file size in a proper format to <strong>FILESIZE</strong></li>
     * </ul>
     * Finally, super.save() is called.
     */
    @Override
    public void save() throws MXException, RemoteException {
        // Records marked for deletion skip both updates and go straight to super.save().
        if (!toBeDeleted()) {
            setValue("UPDATED", MXServer.getMXServer().getDate());
            if (!isNull("APPLICATION")) {
                // The size is the byte count after decoding the Base64 text, not the length of the
                // stored string.
                long size = Base64.decodeBase64(getString("APPLICATION")).length;
                NumberFormat nf = NumberFormat.getInstance(Locale.US);
                nf.setMinimumFractionDigits(2);
                // Units are decimal and the output uses US formatting with at least two decimals.
                // For example, 2,500,000 bytes gives "2.50 MB", and exactly 1,000,000 bytes gives
                // "1,000.00 K" because the test is strict.
                if (size > 1000000) {
                    double mb = size / 1000000.0;
                    setValue("FILESIZE", nf.format(mb) + " MB");
                } else {
                    double k = size / 1000.0;
                    setValue("FILESIZE", nf.format(k) + " K");
                }
            }
        }
        super.save();
    }
}
