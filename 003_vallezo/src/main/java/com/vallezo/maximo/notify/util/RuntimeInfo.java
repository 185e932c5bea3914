/*
 * Captures where code is running: the Maximo server name, a host name, the local IP address and
 * the name of the thread that calls getRuntimeInfo. The constructor is private, so getRuntimeInfo
 * is the only way to create one. It substitutes UNKNOWN for any value it cannot obtain instead of
 * throwing.
 */
package com.vallezo.maximo.notify.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;

import psdi.server.MXServer;

public class RuntimeInfo {
    public final String host;
    public final String mxName;
    public final String ipAddr;
    public final String threadName;

    private RuntimeInfo(String host, String mxName, String ipAddr) {
        this.host = host;
        this.mxName = mxName;
        this.ipAddr = ipAddr;
        this.threadName = Thread.currentThread().getName();
    }

    public static RuntimeInfo getRuntimeInfo() {
        try {
            MXServer mxServer = MXServer.getMXServer();
            String mxName = mxServer.getName();
            if (mxName == null)
                mxName = "UNKNOWN";
            try {
                InetAddress localHost = InetAddress.getLocalHost();
                String ipAddr = localHost.getHostAddress();
                if (ipAddr == null)
                    ipAddr = "UNKNOWN";
                // The registry host name from MXServer is preferred; the local machine name is
                // used only when it is null.
                String host = mxServer.getRegistryHostName();
                if (host == null)
                    host = localHost.getHostName();
                if (host == null)
                    host = "UNKNOWN";
                return new RuntimeInfo(host, mxName, ipAddr);
            } catch (UnknownHostException ee) {
                return new RuntimeInfo("UNKNOWN", mxName, "UNKNOWN");
            }
        } catch (RemoteException e) {
            return new RuntimeInfo("UNKNOWN", "UNKNOWN", "UNKNOWN");
        }
    }
}
