/*
 * Classifies a JDBC connection's database by upper-casing the product name from its metadata and
 * matching substrings in a fixed order, so the first match wins and unmatched names yield UNKNOWN.
 */
package com.vallezo.maximo.notify.util.db;

import java.sql.Connection;
import java.sql.SQLException;

public enum DbServerType {
	ORACLE,
	MSSQL,
	DB2,
	MYSQL,
	SQLITE,
	POSTGRESQL,
	UNKNOWN;
	
	public static DbServerType identify(Connection conn) throws SQLException {
		// Upper-casing makes each contains check case-insensitive, so "PostgreSQL" becomes
		// "POSTGRESQL" and matches.
		final String dbVendor = conn.getMetaData().getDatabaseProductName().toUpperCase();
		if (dbVendor.contains("ORACLE")) {
			return ORACLE;
		} else if (dbVendor.contains("MICROSOFT")) {
			return MSSQL;
		} else if (dbVendor.contains("DB2")) {
			return DB2;
		} else if (dbVendor.contains("SQLITE")) {
			return SQLITE;
		} else if (dbVendor.contains("MYSQL")) {
			return MYSQL;
		} else if (dbVendor.contains("POSTGRESQL")) {
			return POSTGRESQL;
		}else {
			return UNKNOWN;
		}
	}
}
