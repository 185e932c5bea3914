/*
 * Stand-in for the host's workflow instance, reached from WFAssignment.getWFInstance(): a wfinstance row
 * (a process run for one record). The stand-in runs the smallest workflow: a process (wfprocess, the
 * active revision) of nodes (wfnode: START, TASK, STOP) joined by actions (wfaction: OWNERNODEID to
 * MEMBERNODEID). Completing a task assignment with an action records a wftransaction with the memo and
 * follows the action: a TASK node gets a new ACTIVE assignment (to the task's ASSIGNCODE, else the same
 * person), a STOP node ends the instance. Not rebuilt: condition, interaction, wait, subprocess and manual
 * input nodes, roles, escalations, notifications, task actions on the record, delegation.
 * Starting and completing write wfinstance, wfassignment and wftransaction through those objects' sets in
 * one save, so that their events reach the listeners; the process definition is read with plain SQL.
 */
package psdi.workflow;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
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
        UserInfo ui = assignment.getUserInfo();
        MboSetRemote instances = MXServer.getMXServer().getMboSet("WFINSTANCE", ui);
        SqlFormat sf = new SqlFormat("wfid = :1");
        sf.setLong(1, assignment.getLong("WFID"));
        instances.setWhere(sf.format());
        MboRemote inst = instances.getMbo(0);
        MboSetRemote assignments = inst == null ? null : inst.getMboSet("WFASSIGNMENT");
        MboRemote a = null;
        for (int i = 0; assignments != null && assignments.getMbo(i) != null; i++) {
            MboRemote m = assignments.getMbo(i);
            if (m.getInt("ASSIGNID") == assignId && "ACTIVE".equals(m.getString("ASSIGNSTATUS"))) a = m;
        }
        if (a == null) throw new MXApplicationException("workflow", "assignmentNotActive", new Object[]{assignId});
        Object[] act = row("select membernodeid from wfaction where processname = ? and processrev = ?"
                + " and actionid = ? and ownernodeid = ?", inst.getString("PROCESSNAME"), inst.getInt("PROCESSREV"), actionId, a.getInt("NODEID"));
        if (act == null) throw new MXApplicationException("workflow", "actionNotOfNode", new Object[]{actionId, a.getInt("NODEID")});
        a.setValue("ASSIGNSTATUS", "COMPLETE");
        MboRemote t = transaction(inst, a.getInt("NODEID"), "WFACTION", ui.getPersonId());
        t.setValue("ACTIONID", actionId);
        t.setValue("ASSIGNID", assignId);
        t.setValue("MEMO", memo);
        route(inst, ((Number) act[0]).intValue(), a.getString("ASSIGNCODE"));
        instances.save();
    }

    /**
     * Starts the active revision of the process for a record: a new instance, routed from the START node
     * along its action (the positive one first). The first task is assigned to the task's ASSIGNCODE, else
     * to the user's person.
     */
    public static void startProcess(String process, String ownerTable, long ownerId, UserInfo ui)
            throws MXException, RemoteException {
        Object[] p = row("select processrev, (select nodeid from wfnode n where n.processname = p.processname"
                + " and n.processrev = p.processrev and n.nodetype = 'START' limit 1)"
                + " from wfprocess p where processname = ? and active = 1 order by processrev desc limit 1", process);
        if (p == null || p[1] == null) throw new MXApplicationException("workflow", "noActiveProcess", new Object[]{process});
        int rev = ((Number) p[0]).intValue();
        Object[] first = row("select membernodeid from wfaction where processname = ? and processrev = ?"
                + " and ownernodeid = ? order by ispositive desc, actionid limit 1", process, rev, p[1]);
        if (first == null) throw new MXApplicationException("workflow", "actionNotOfNode", new Object[]{null, p[1]});
        MboSetRemote instances = MXServer.getMXServer().getMboSet("WFINSTANCE", ui);
        MboRemote inst = instances.add();
        inst.setValue("PROCESSNAME", process);
        inst.setValue("PROCESSREV", rev);
        inst.setValue("OWNERTABLE", ownerTable);
        inst.setValue("OWNERID", ownerId);
        inst.setValue("ACTIVE", true);
        inst.setValue("STARTDATE", now());
        transaction(inst, ((Number) p[1]).intValue(), "WFSTART", ui.getPersonId());
        route(inst, ((Number) first[0]).intValue(), ui.getPersonId());
        instances.save();
    }

    /** Enters a node: a TASK node gets an active assignment, a STOP node ends the instance. */
    private static void route(MboRemote inst, int nodeId, String assignCode) throws MXException, RemoteException {
        Object[] n = row("select n.nodetype, n.title, t.assigncode from wfnode n left join wftask t on"
                + " t.processname = n.processname and t.processrev = n.processrev and t.nodeid = n.nodeid"
                + " where n.processname = ? and n.processrev = ? and n.nodeid = ?", inst.getString("PROCESSNAME"), inst.getInt("PROCESSREV"), nodeId);
        if (n == null) throw new MXApplicationException("workflow", "noNode", new Object[]{inst.getString("PROCESSNAME"), nodeId});
        if ("TASK".equals(n[0])) {
            MboRemote a = inst.getMboSet("WFASSIGNMENT").add();
            a.setValue("WFID", inst.getLong("WFID"));
            a.setValue("PROCESSNAME", inst.getString("PROCESSNAME"));
            a.setValue("PROCESSREV", inst.getInt("PROCESSREV"));
            a.setValue("OWNERTABLE", inst.getString("OWNERTABLE"));
            a.setValue("OWNERID", inst.getLong("OWNERID"));
            a.setValue("NODEID", nodeId);
            a.setValue("ASSIGNCODE", n[2] != null ? (String) n[2] : assignCode);
            a.setValue("ASSIGNSTATUS", "ACTIVE");
            a.setValue("DESCRIPTION", (String) n[1]);
            a.setValue("STARTDATE", now());
        } else if ("STOP".equals(n[0])) {
            inst.setValue("ACTIVE", false);
        } else {
            throw new MXApplicationException("workflow", "nodeNotSupported", new Object[]{n[0], nodeId});
        }
    }

    /** A new WFTRANSACTION of the instance, written with it. */
    private static MboRemote transaction(MboRemote inst, int nodeId, String type, String personId) throws MXException, RemoteException {
        MboRemote t = inst.getMboSet("$wftransaction", "WFTRANSACTION", "wfid = :wfid").add();
        t.setValue("WFID", inst.getLong("WFID"));
        t.setValue("NODEID", nodeId);
        t.setValue("TRANSTYPE", type);
        t.setValue("PERSONID", personId);
        t.setValue("TRANSDATE", now());
        return t;
    }

    private static Timestamp now() throws RemoteException {
        return new Timestamp(MXServer.getMXServer().getDate().getTime());
    }

    /** The first row of a read of the process's definition, on a connection of its own; null when none. */
    private static Object[] row(String sql, Object... params) throws MXException, RemoteException {
        try (Connection c = MXServer.getMXServer().getDBManager().newConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                Object[] r = new Object[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < r.length; i++) r[i] = rs.getObject(i + 1);
                return r;
            }
        } catch (SQLException e) {
            throw new MXApplicationException("system", "sql", new Object[]{e.getMessage()}, e);
        }
    }
}
