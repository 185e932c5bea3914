/*
 * SQL failure under the "sqlError" key, with the message as its only parameter; built from a
 * SQLException, it takes that exception's message and keeps it as the cause.
 */
package com.vallezo.maximo.notify.err;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class InformerSqlException extends InformerException {
    public InformerSqlException(@NotNull SQLException e) {
        this(e.getMessage(), e);
    }

    public InformerSqlException(@NotNull String message) {
        super("sqlError", new Object[] { message });
    }

    public InformerSqlException(@NotNull String message, @NotNull Throwable t) {
        super("sqlError", new Object[] { message }, t);
    }
}
