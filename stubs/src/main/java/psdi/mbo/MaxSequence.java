/* Stand-in for the host's psdi.mbo.MaxSequence: keys from the maxseq sequence, the same one the Mbo framework gives unique ids from. */
package psdi.mbo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MaxSequence {
    /** The next key for the table's column; every table and column draws from maxseq, so keys never repeat. */
    public static long generateKey(Connection conn, String table, String column) throws SQLException {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select nextval('maxseq')")) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
