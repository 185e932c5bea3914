/*
 * Stand-in for the host's condition expression evaluator: a SQL where-clause expression (with :attr binds
 * of the mbo, as SqlFormat resolves them) is true for an mbo when
 * "select 1 from <table> where <unique id column> = ? and (<expression>)" finds its row. It sees the row
 * as saved in the database: changes not yet saved and records not yet added are not seen. Not rebuilt: the
 * host's non-SQL expression forms.
 */
package psdi.common.condition;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class ExpressionEvaluator {
    public boolean evaluateCondition(MboRemote m, String expr) throws MXException, RemoteException {
        if (expr == null || expr.trim().isEmpty()) return true;
        MboSetInfo info = m.getThisMboSet().getMboSetInfo();
        String idColumn = info.getMboValueInfo(info.getUniqueIDName()).getEntityColumnName();
        String sql = "select 1 from " + info.getEntityName() + " where " + idColumn + " = ? and ("
                + new SqlFormat(m, expr).format() + ")";
        try (Connection c = MXServer.getMXServer().getDBManager().newConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, m.getUniqueIDValue());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new MXApplicationException("system", "conditionError", new Object[]{expr, e.getMessage()}, e);
        }
    }
}
