/*
 * Tests InformerDbSetup on a PostgreSQL server: before each test the database is dropped and
 * created anew, and afterwards it is dropped for good. setup builds Params and calls the private
 * execute() by reflection, then query reads the outcome back over a fresh connection. The last
 * test instead starts the tool's main in a child JVM and reads its exit code and output. All
 * connections log in as postgres with an empty password.
 */
package com.vallezo.maximo.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * InformerDbSetup on PostgreSQL, run as main runs it: Params, then execute(). execute() is private and main
 * ends the JVM on a failure, so the tests call execute() directly.
 */
class InformerDbSetupTest {

    /**
     * The URL ends at the server, without a database name; admin appends "postgres" and the tests
     * append DB.
     */
    static final String BASE = System.getProperty("test.db.url", "jdbc:postgresql://127.0.0.1:5432/");
    static final String DB = System.getProperty("test.db.prefix", "informer_test") + "_dbsetup";

    /**
     * The statements run on the postgres maintenance database because PostgreSQL cannot drop the
     * database a session is connected to.
     */
    static void admin(String sql) throws SQLException {
        try (Connection c = DriverManager.getConnection(BASE + "postgres", "postgres", "");
             Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    @BeforeEach
    void freshDatabase() throws SQLException {
        // The drop comes first so that a database left behind by an aborted run does not make
        // CREATE fail.
        admin("DROP DATABASE IF EXISTS " + DB);
        admin("CREATE DATABASE " + DB);
    }

    @AfterAll
    static void dropDatabase() throws SQLException {
        admin("DROP DATABASE IF EXISTS " + DB);
    }

    static void setup(boolean dropExisting) throws Exception {
        InformerDbSetup.Params params = new InformerDbSetup.Params(BASE + DB,
                new InformerDbSetup.Params.UserCreds("postgres", "postgres"), dropExisting, true);
        Method execute = InformerDbSetup.class.getDeclaredMethod("execute");
        execute.setAccessible(true);
        try {
            execute.invoke(new InformerDbSetup(params));
        } catch (InvocationTargetException e) {
            // The cause is unwrapped so that assertThrows sees TerminatingException itself rather
            // than InvocationTargetException.
            throw (Exception) e.getCause();
        }
    }

    static String query(String sql) throws SQLException {
        try (Connection c = DriverManager.getConnection(BASE + DB, "postgres", "");
             Statement s = c.createStatement()) {
            // execute returns false for INSERT and UPDATE, so writes give null and the same helper
            // serves both reads and writes.
            if (!s.execute(sql)) return null;
            ResultSet rs = s.getResultSet();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void freshInstall() throws Exception {
        setup(false);
        assertEquals("READY", query("SELECT status FROM israwschemaversion WHERE schemaversion = 1 AND tableset = 'QUEUE'"));
        assertEquals("7", query("SELECT count(*) FROM information_schema.tables WHERE table_schema = 'public'"));
    }

    @Test
    void secondRunLeavesTheSchemaInPlace() throws Exception {
        setup(false);
        query("INSERT INTO lockauxiliary (locktype) VALUES ('mark')");
        setup(false);
        // Three rows are the setup's two plus the marker. The second run therefore neither re-adds
        // its rows nor clears the table.
        assertEquals("3", query("SELECT count(*) FROM lockauxiliary"));
    }

    @Test
    void dropExistingRecreatesTheSchema() throws Exception {
        setup(false);
        query("INSERT INTO lockauxiliary (locktype) VALUES ('mark')");
        setup(true);
        // Two rows means the marker is gone and only the setup's rows remain after the recreation.
        assertEquals("2", query("SELECT count(*) FROM lockauxiliary"));
        assertEquals("READY", query("SELECT status FROM israwschemaversion"));
    }

    @Test
    void failedStatusStopsTheRun() throws Exception {
        setup(false);
        query("UPDATE israwschemaversion SET status = 'FAILED'");
        Exception e = assertThrows(InformerDbSetup.TerminatingException.class, () -> setup(false));
        assertTrue(e.getMessage().startsWith("Previous attempt to upgrade failed."));
    }

    @Test
    void usernameWithoutPasswordOnClosedInputEndsWithAnError() throws Exception {
        // This test runs in a child JVM because main ends the JVM on a failure. Passing -u without
        // a password makes the tool try to read the password from standard input.
        Process tool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                InformerDbSetup.class.getName(), BASE + DB, "-u", "postgres").redirectErrorStream(true).start();
        try {
            // Closing stdin makes the password read hit end of input at once instead of blocking.
            tool.getOutputStream().close();
            assertTrue(tool.waitFor(60, TimeUnit.SECONDS), "the tool still runs");
            assertNotEquals(0, tool.exitValue());
            // The \A delimiter reads the whole output in one token, and stderr is merged into it
            // by redirectErrorStream.
            assertTrue(new Scanner(tool.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("No password could be read from input."));
        } finally {
            // The child is killed in every case, so a run that timed out does not outlive the
            // test.
            tool.destroyForcibly();
        }
    }
}
