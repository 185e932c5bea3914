/* Stand-in for the host's report administration service interface (service BIRTREPORT). */
package com.ibm.tivoli.maximo.report.birt.admin;

import java.rmi.RemoteException;

import com.ibm.tivoli.maximo.report.birt.runtime.ReportParameterData;

import psdi.security.UserInfo;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

public interface ReportAdminServiceRemote extends AppServiceRemote {
    byte[] runReport(UserInfo ui, String report, String app, ReportParameterData p, String fileName, String format)
            throws MXException, RemoteException;
}
