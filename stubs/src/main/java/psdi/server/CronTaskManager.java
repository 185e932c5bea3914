/*
 * Stand-in for the host's cron task manager: runs every active crontaskinstance row (joined to its
 * crontaskdef class) on its schedule, init() once and then cronAction() at each interval, with the
 * instance's parameters. Of the host's schedule syntax ("1m,*,*,*,*,*,*,*,*,*") only the interval in the
 * first field is read: N followed by s, m, h or d; the calendar fields after it are not rebuilt. Each run
 * records its start in crontaskinstance.LASTRUN when it ends: while it runs, LASTRUN and getLastRunDate()
 * are the start of the run before it.
 * runOnce(...) runs one instance once on request. Not rebuilt: cluster locking, cron task history,
 * reloading edited instances while running (restart the stand-in or call runOnce).
 */
package psdi.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class CronTaskManager {
    private static final MXLogger LOG = MXLoggerFactory.getLogger("maximo.crontask");
    private static final Pattern INTERVAL = Pattern.compile("\\s*(\\d+)\\s*([smhd])\\s*", Pattern.CASE_INSENSITIVE);
    private static final String SELECT = "select i.crontaskname, i.instancename, i.schedule, i.runasuserid, d.classname"
            + " from crontaskinstance i join crontaskdef d on d.crontaskname = i.crontaskname";

    private static ScheduledExecutorService scheduler;

    /** Schedules every active instance; called by MXServer.main after the services have started. */
    public static synchronized void start(MXServer server) throws SQLException {
        stop();
        scheduler = Executors.newScheduledThreadPool(
                Integer.parseInt(server.getConfig().getProperty("mxe.crontask.threads", "2")), r -> {
                    Thread t = new Thread(r, "crontask");
                    t.setDaemon(true);
                    return t;
                });
        List<String[]> rows = query(server, SELECT + " where i.active = 1");
        for (String[] row : rows) {
            long seconds = intervalSeconds(row[2]);
            if (seconds <= 0) {
                LOG.warn("Cron task " + row[0] + "." + row[1] + " has no interval this stand-in reads in schedule '"
                        + row[2] + "'; it is not scheduled");
                continue;
            }
            try {
                SimpleCronTask task = build(row);
                task.init();
                scheduler.scheduleWithFixedDelay(() -> run(server, task, row, false), seconds, seconds, TimeUnit.SECONDS);
                LOG.info("Cron task " + row[0] + "." + row[1] + " scheduled every " + seconds + "s");
            } catch (Exception | LinkageError e) {
                LOG.error("Cron task " + row[0] + "." + row[1] + " could not be started", e);
            }
        }
    }

    /** Stops the scheduled runs (a run under way finishes). */
    public static synchronized void stop() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /** Builds the instance, init()s it and runs cronAction() once now, whether it is active or not. */
    public static void runOnce(String crontaskName, String instanceName) throws MXException {
        try {
            MXServer server = MXServer.getMXServer();
            List<String[]> rows = query(server, SELECT + " where i.crontaskname = ? and i.instancename = ?",
                    crontaskName, instanceName);
            if (rows.isEmpty()) {
                throw new MXApplicationException("crontask", "noinstance", new Object[]{crontaskName, instanceName});
            }
            SimpleCronTask task = build(rows.get(0));
            task.init();
            run(server, task, rows.get(0), true);
        } catch (SQLException | java.rmi.RemoteException | ReflectiveOperationException e) {
            throw new MXApplicationException("crontask", "runfailed", new Object[]{crontaskName, instanceName}, e);
        }
    }

    /** Seconds in the first schedule field ("30s", "1m", "2h", "1d"); 0 when it holds no interval. */
    static long intervalSeconds(String schedule) {
        if (schedule == null) return 0;
        Matcher m = INTERVAL.matcher(schedule.split(",", 2)[0]);
        if (!m.matches()) return 0;
        long n = Long.parseLong(m.group(1));
        switch (Character.toLowerCase(m.group(2).charAt(0))) {
            case 's': return n;
            case 'm': return n * 60;
            case 'h': return n * 3600;
            default: return n * 86400;
        }
    }

    private static SimpleCronTask build(String[] row) throws ReflectiveOperationException {
        SimpleCronTask task = (SimpleCronTask) Class.forName(row[4]).getConstructor().newInstance();
        task.setup(row[0], row[1], row[3]);
        return task;
    }

    /**
     * Runs the task with the previous start as getLastRunDate() and in LASTRUN, then records this run's start
     * in LASTRUN. A scheduled run logs a failure and stays scheduled; a run on request passes it on.
     */
    private static void run(MXServer server, SimpleCronTask task, String[] row, boolean rethrow) {
        Date now = server.getDate();
        try (Connection c = server.getDBManager().newConnection();
             PreparedStatement ps = c.prepareStatement(
                     "select lastrun from crontaskinstance where crontaskname = ? and instancename = ?")) {
            ps.setString(1, row[0]);
            ps.setString(2, row[1]);
            try (ResultSet rs = ps.executeQuery()) {
                task.setLastRunDate(rs.next() ? rs.getTimestamp(1) : null);
            }
        } catch (SQLException e) {
            LOG.error("Cron task " + row[0] + "." + row[1] + " could not read its last run; skipped", e);
            if (rethrow) throw new IllegalStateException(e.getMessage(), e);
            return;
        }
        try {
            task.cronAction();
        } catch (Exception | LinkageError e) {
            // a task written in Kotlin may throw a checked exception too
            LOG.error("Cron task " + row[0] + "." + row[1] + " failed", e);
            if (rethrow) throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e.getMessage(), e);
        } finally {
            try (Connection c = server.getDBManager().newConnection();
                 PreparedStatement ps = c.prepareStatement(
                         "update crontaskinstance set lastrun = ? where crontaskname = ? and instancename = ?")) {
                ps.setTimestamp(1, new Timestamp(now.getTime()));
                ps.setString(2, row[0]);
                ps.setString(3, row[1]);
                ps.executeUpdate();
            } catch (SQLException e) {
                LOG.error("Cron task " + row[0] + "." + row[1] + " could not record its run", e);
            }
        }
    }

    private static List<String[]> query(MXServer server, String sql, String... params) throws SQLException {
        List<String[]> rows = new ArrayList<>();
        try (Connection c = server.getDBManager().newConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) rows.add(new String[]{rs.getString(1), rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getString(5)});
            }
        }
        return rows;
    }
}
