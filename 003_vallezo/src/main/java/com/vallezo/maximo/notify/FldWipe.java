package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

public class FldWipe extends MboValueAdapter {  

    public FldWipe() {
    }

    public FldWipe(MboValue mbv) {
        super(mbv);
    }

    // @ see psdi.mbo.MboValueAdapter#action()
    @Override
    public void action() throws RemoteException, MXException {

        // Only a change to true needs confirmation. Sessions that are not interactive keep the
        // true value without a prompt.
        if (!getMboValue().getBoolean()) {
            return; // set back to N, nothing to do
        }

        UserInfo userInfo = getMboValue().getMbo().getUserInfo();

        // if not interactive then no point in asking user to confirm wipe
        if (userInfo.isInteractive()) {

            int userInput = MXApplicationYesNoCancelException.getUserInput(
                    "fldwipe.action()", MXServer.getMXServer(), userInfo);
            // The answer is read back under the same key, "fldwipe.action()", that the thrown
            // prompt uses, so the two strings must match. Answer NO reverts the field to false;
            // any other answer keeps it.
            switch (userInput) {
                case MXApplicationYesNoCancelException.NULL:
                    // no answer yet, ask the user to confirm the wipe
                    throw new MXApplicationYesNoCancelException("fldwipe.action()",
                                                                "informer",
                                                                "confirmDeviceWipe");
                case MXApplicationYesNoCancelException.NO:
                    getMboValue().setValue(false,
                            MboConstants.NOACTION);
                    return;
                default:
                    break;
            }
        }
    }
}
