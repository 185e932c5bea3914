/*
 * Stand-in for the host's condition cache (MXServer.getConditionCache()): named conditions from the
 * stand-in's condition table. A condition of type CLASS runs its CustomCondition class, any other type
 * evaluates its expression against the mbo (MaxConditionCache.getExpressionEvaluator()). Read on each get
 * so edits apply at once. Not rebuilt: condition versions, the host's condition UI.
 */
package psdi.server;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.common.condition.CustomCondition;
import psdi.common.condition.MaxConditionCache;
import psdi.mbo.MboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class ConditionCache {
    private final MXServer server;

    ConditionCache(MXServer server) {
        this.server = server;
    }

    /** The named condition; MXApplicationException when there is none. */
    public Condition get(String name) throws MXException {
        try (Connection c = server.getDBManager().newConnection();
             PreparedStatement ps = c.prepareStatement(
                     "select conditionnum, type, expression, classname from condition where conditionnum = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new MXApplicationException("condition", "nocondition", new Object[]{name});
                return new Condition(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4));
            }
        } catch (SQLException e) {
            throw new MXApplicationException("system", "sql", new Object[]{e.getMessage()}, e);
        }
    }

    public static class Condition {
        private final String name;
        private final String type;
        private final String expression;
        private final String className;

        Condition(String name, String type, String expression, String className) {
            this.name = name;
            this.type = type;
            this.expression = expression;
            this.className = className;
        }

        public boolean evaluate(MboRemote mbo) throws MXException, RemoteException {
            if (!"CLASS".equalsIgnoreCase(type)) {
                return MaxConditionCache.getExpressionEvaluator().evaluateCondition(mbo, expression);
            }
            try {
                CustomCondition cc = (CustomCondition) Class.forName(className).getConstructor().newInstance();
                return cc.evaluateCondition(mbo, expression);
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new MXApplicationException("system", "conditionClassError", new Object[]{className}, e);
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
