/* Stand-in for the host's psdi.mbo.RelationInfo: one row of maxrelationship (name, parent, child object, where clause). */
package psdi.mbo;

public class RelationInfo {
    private final String dest;
    private final String sqlExpr;

    RelationInfo(String dest, String sqlExpr) {
        this.dest = dest;
        this.sqlExpr = sqlExpr == null ? "" : sqlExpr;
    }

    public String getDest() { return dest; }
    public String getSqlExpr() { return sqlExpr; }
}
