/*
 * Stand-in for the host's report administration service (registered in maxservice as BIRTREPORT). The
 * stand-in has no report engine: runReport checks that the report is registered for the application in
 * the report table and then refuses with an MXException saying that no report engine is in the stand-in.
 * Not rebuilt: report design import, rendering to PDF or any other format, report scheduling.
 */
package com.ibm.tivoli.maximo.report.birt.admin;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.ibm.tivoli.maximo.report.birt.runtime.ReportParameterData;

import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class ReportAdminService extends AppService implements ReportAdminServiceRemote {
    public ReportAdminService(MXServer mxs) throws RemoteException {
        super(mxs);
    }

    public byte[] runReport(UserInfo ui, String report, String app, ReportParameterData p, String fileName, String format)
            throws MXException, RemoteException {
        try (Connection c = getMXServer().getDBManager().newConnection();
             PreparedStatement ps = c.prepareStatement("select 1 from report where reportname = ? and appname = ?")) {
            ps.setString(1, report);
            ps.setString(2, app);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new MXApplicationException("reports", "noreport", new Object[]{report, app});
            }
        } catch (SQLException e) {
            throw new MXApplicationException("system", "sql", new Object[]{e.getMessage()}, e);
        }
        throw new MXApplicationException("reports", "noreportengine",
                new Object[]{report, app, format, p.getParameters().toString()});
    }
}
