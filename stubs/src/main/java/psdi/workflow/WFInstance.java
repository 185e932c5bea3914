/*
 * Stand-in for the host's workflow instance, reached from WFAssignment.getWFInstance(): a wfinstance row
 * (a process run for one record). The stand-in runs the smallest workflow: a process (wfprocess, the
 * active revision) of nodes (wfnode: START, TASK, STOP) joined by actions (wfaction: OWNERNODEID to
 * MEMBERNODEID). Completing a task assignment with an action records a wftransaction with the memo and
 * follows the action: a TASK node gets a new ACTIVE assignment (to the task's ASSIGNCODE, else the same
 * person), a STOP node ends the instance. Not rebuilt: condition, interaction, wait, subprocess and manual
 * input nodes, roles, escalations, notifications, task actions on the record, delegation.
 */
package psdi.workflow;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class WFInstance {
    private final WFAssignment assignment;

    WFInstance(WFAssignment assignment) {
        this.assignment = assignment;
    }

    /** The actions leaving the node of the instance's current active assignment (none once it has ended). */
    public WFActionSetRemote getActions() throws MXException, RemoteException {
        WFActionSetRemote set = (WFActionSetRemote) MXServer.getMXServer().getMboSet("WFACTION", assignment.getUserInfo());
        SqlFormat sf = new SqlFormat("processname = :1 and processrev = :2 and ownernodeid = (select nodeid from"
                + " wfassignment where wfid = :3 and assignstatus = 'ACTIVE' order by assignid limit 1)");
        sf.setObject(1, "WFACTION", "PROCESSNAME", assignment.getString("PROCESSNAME"));
        sf.setInt(2, assignment.getInt("PROCESSREV"));
        sf.setLong(3, assignment.getLong("WFID"));
        set.setWhere(sf.format());
        set.setOrderBy("sequence, actionid");
        return set;
    }

    /** Completes the instance's active assignment with one of its node's actions and follows the action. */
    public void completeWorkflowAssignment(int assignId, int actionId, String memo) throws MXException, RemoteException {
        long wfid = assignment.getLong("WFID");
        String process = assignment.getString("PROCESSNAME");
        int rev = assignment.getInt("PROCESSREV");
        UserInfo ui = assignment.getUserInfo();
        try (Connection c = MXServer.getMXServer().getDBManager().newConnection()) {
            c.setAutoCommit(false);
            try {
                Object[] a = row(c, "select nodeid, assigncode, ownertable, ownerid from wfassignment"
                        + " where assignid = ? and wfid = ? and assignstatus = 'ACTIVE' for update", assignId, wfid);
                if (a == null) throw new MXApplicationException("workflow", "assignmentNotActive", new Object[]{assignId});
                Object[] act = row(c, "select membernodeid from wfaction where processname = ? and processrev = ?"
                        + " and actionid = ? and ownernodeid = ?", process, rev, actionId, a[0]);
                if (act == null) throw new MXApplicationException("workflow", "actionNotOfNode", new Object[]{actionId, a[0]});
                update(c, "update wfassignment set assignstatus = 'COMPLETE' where assignid = ?", assignId);
                update(c, "insert into wftransaction (wftransactionid, wfid, nodeid, actionid, assignid, transtype, memo,"
                                + " personid, transdate) values (nextval('maxseq'), ?, ?, ?, ?, 'WFACTION', ?, ?, ?)",
                        wfid, a[0], actionId, assignId, memo, ui.getPersonId(), now());
                route(c, wfid, process, rev, ((Number) act[0]).intValue(), (String) a[1], (String) a[2], ((Number) a[3]).longValue());
                c.commit();
            } catch (MXException | SQLException e) {
                c.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new MXApplicationException("system", "sql", new Object[]{e.getMessage()}, e);
        }
    }

    /**
     * Starts the active revision of the process for a record: a new instance, routed from the START node
     * along its action (the positive one first). The first task is assigned to the task's ASSIGNCODE, else
     * to the given person.
     */
    public static void startProcess(String process, String ownerTable, long ownerId, String personId)
            throws MXException, RemoteException {
        try (Connection c = MXServer.getMXServer().getDBManager().newConnection()) {
            c.setAutoCommit(false);
            try {
                Object[] p = row(c, "select processrev, (select nodeid from wfnode n where n.processname = p.processname"
                        + " and n.processrev = p.processrev and n.nodetype = 'START' limit 1)"
                        + " from wfprocess p where processname = ? and active = 1 order by processrev desc limit 1", process);
                if (p == null || p[1] == null) throw new MXApplicationException("workflow", "noActiveProcess", new Object[]{process});
                int rev = ((Number) p[0]).intValue();
                Object[] first = row(c, "select membernodeid from wfaction where processname = ? and processrev = ?"
                        + " and ownernodeid = ? order by ispositive desc, actionid limit 1", process, rev, p[1]);
                if (first == null) throw new MXApplicationException("workflow", "actionNotOfNode", new Object[]{null, p[1]});
                Object[] inst = row(c, "insert into wfinstance (wfid, processname, processrev, ownertable, ownerid, active,"
                        + " startdate) values (nextval('maxseq'), ?, ?, ?, ?, 1, ?) returning wfid", process, rev, ownerTable, ownerId, now());
                long wfid = ((Number) inst[0]).longValue();
                update(c, "insert into wftransaction (wftransactionid, wfid, nodeid, transtype, personid, transdate)"
                        + " values (nextval('maxseq'), ?, ?, 'WFSTART', ?, ?)", wfid, p[1], personId, now());
                route(c, wfid, process, rev, ((Number) first[0]).intValue(), personId, ownerTable, ownerId);
                c.commit();
            } catch (MXException | SQLException e) {
                c.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new MXApplicationException("system", "sql", new Object[]{e.getMessage()}, e);
        }
    }

    /** Enters a node: a TASK node gets an active assignment, a STOP node ends the instance. */
    private static void route(Connection c, long wfid, String process, int rev, int nodeId, String assignCode,
                              String ownerTable, long ownerId) throws SQLException, MXException, RemoteException {
        Object[] n = row(c, "select n.nodetype, n.title, t.assigncode from wfnode n left join wftask t on"
                + " t.processname = n.processname and t.processrev = n.processrev and t.nodeid = n.nodeid"
                + " where n.processname = ? and n.processrev = ? and n.nodeid = ?", process, rev, nodeId);
        if (n == null) throw new MXApplicationException("workflow", "noNode", new Object[]{process, nodeId});
        if ("TASK".equals(n[0])) {
            update(c, "insert into wfassignment (assignid, wfid, processname, processrev, nodeid, assigncode, assignstatus,"
                            + " ownertable, ownerid, description, startdate) values (nextval('maxseq'), ?, ?, ?, ?, ?, 'ACTIVE', ?, ?, ?, ?)",
                    wfid, process, rev, nodeId, n[2] != null ? n[2] : assignCode, ownerTable, ownerId, n[1], now());
        } else if ("STOP".equals(n[0])) {
            update(c, "update wfinstance set active = 0 where wfid = ?", wfid);
        } else {
            throw new MXApplicationException("workflow", "nodeNotSupported", new Object[]{n[0], nodeId});
        }
    }

    private static Timestamp now() throws RemoteException {
        return new Timestamp(MXServer.getMXServer().getDate().getTime());
    }

    private static Object[] row(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                Object[] r = new Object[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < r.length; i++) r[i] = rs.getObject(i + 1);
                return r;
            }
        }
    }

    private static void update(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            ps.executeUpdate();
        }
    }
}
