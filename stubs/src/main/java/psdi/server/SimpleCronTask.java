/*
 * Stand-in for the host's psdi.server.SimpleCronTask: the base of a cron task that CronTaskManager builds
 * for an active crontaskinstance row, init()s, then runs with cronAction() on the instance's schedule.
 * Parameters are read from crontaskparam for the instance on each call (so edits apply at once), falling
 * back to the default the task declares in getParameters(). Not rebuilt: the host's cron task UI, cluster
 * locking of instances ("run on one server only"), the task's own history table.
 */
package psdi.server;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import psdi.app.system.CrontaskParamInfo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public abstract class SimpleCronTask {
    private String crontaskName;
    private String instanceName;
    private String runasUserId;
    private Date lastRunDate;
    // the tasks read their logger while they are built, before setup() names it after them
    private MXLogger logger = MXLoggerFactory.getLogger("maximo.crontask");

    /** Called by CronTaskManager before init(). */
    void setup(String crontaskName, String instanceName, String runasUserId) {
        this.crontaskName = crontaskName;
        this.instanceName = instanceName;
        this.runasUserId = runasUserId;
        this.logger = MXLoggerFactory.getLogger("maximo.crontask." + crontaskName);
    }

    /** Called by CronTaskManager before each cronAction(): the start of the run before this one. */
    void setLastRunDate(Date d) {
        lastRunDate = d;
    }

    /** Called once after the task is built; tasks override it to read their parameters. */
    public void init() throws MXException {
        logger.debug("Cron task " + crontaskName + "." + instanceName + " initialised");
    }

    /** One run of the task. */
    public abstract void cronAction();

    /** The parameters the task declares; none unless the task overrides this. */
    public CrontaskParamInfo[] getParameters() throws MXException, RemoteException {
        return new CrontaskParamInfo[0];
    }

    /** The instance's value of the parameter, else the declared default, else null. */
    public String getParamAsString(String name) throws MXException, RemoteException {
        try (Connection c = MXServer.getMXServer().getDBManager().newConnection();
             PreparedStatement ps = c.prepareStatement("select value from crontaskparam"
                     + " where crontaskname = ? and instancename = ? and upper(parameter) = upper(?)")) {
            ps.setString(1, crontaskName);
            ps.setString(2, instanceName);
            ps.setString(3, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getString(1);
            }
        } catch (SQLException e) {
            throw new MXApplicationException("system", "sql", new Object[]{e.getMessage()}, e);
        }
        CrontaskParamInfo[] declared = getParameters();
        if (declared != null) {
            for (CrontaskParamInfo p : declared) {
                if (p != null && name.equalsIgnoreCase(p.getName())) {
                    logger.debug("No value for " + p + " on " + instanceName + "; the default applies");
                    return p.getDefault();
                }
            }
        }
        return null;
    }

    public int getParamAsInt(String name) throws MXException, RemoteException {
        String v = getParamAsString(name);
        try {
            return Integer.parseInt(v == null ? "" : v.trim());
        } catch (NumberFormatException e) {
            throw new MXApplicationException("crontask", "paramNotInteger", new Object[]{name, v}, e);
        }
    }

    /** The instance's run-as user; the system user when the instance names none. */
    public UserInfo getRunasUserInfo() throws RemoteException {
        try {
            MXServer s = MXServer.getMXServer();
            return runasUserId == null ? s.getSystemUserInfo() : s.getUserInfo(runasUserId);
        } catch (MXException e) {
            throw new RemoteException("Run-as user " + runasUserId + " of " + crontaskName + "." + instanceName
                    + " is not available: " + e.getMessage(), e);
        }
    }

    public MXLogger getCronTaskLogger() {
        return logger;
    }

    /** The start of the previous run, or null before the first one. */
    public Date getLastRunDate() {
        return lastRunDate;
    }

    /** The crontaskinstance record of this task (while it runs, its LASTRUN is the start of the run before). */
    public MboRemote getCrontaskInstance() {
        try {
            MXServer s = MXServer.getMXServer();
            MboSetRemote set = s.getMboSet("CRONTASKINSTANCE", s.getSystemUserInfo());
            SqlFormat sf = new SqlFormat("crontaskname = :1 and instancename = :2");
            sf.setObject(1, "CRONTASKINSTANCE", "CRONTASKNAME", crontaskName);
            sf.setObject(2, "CRONTASKINSTANCE", "INSTANCENAME", instanceName);
            set.setWhere(sf.format());
            return set.getMbo(0);
        } catch (MXException | RemoteException e) {
            throw new IllegalStateException("The record of cron task " + crontaskName + "." + instanceName
                    + " could not be read: " + e.getMessage(), e);
        }
    }
}
