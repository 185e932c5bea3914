/*
 * Command-line tool that creates the queue tables in a JDBC database and records which schema
 * version is installed. main configures log4j from the classpath, parses the arguments with JSAP
 * into Params and runs execute. execute loads a driver by URL prefix, opens one auto-committing
 * connection, identifies the server type and reads the current schema name into SCHEMA_NAME.
 * createOrUpgradeSchema uses that name to find the israwschemaversion table and compares the
 * stored version and status with SCHEMAVERSION. It then returns, stops with a
 * TerminatingException, or runs per-server SQL scripts found on the classpath, moving the status
 * row to UPGRADING and then READY or FAILED around that work.
 */
package com.vallezo.maximo.tools

import com.vallezo.maximo.notify.util.executeUpdate
import com.vallezo.maximo.notify.util.queryForExists
import com.vallezo.maximo.notify.util.queryForInt
import com.vallezo.maximo.notify.util.queryForString
import com.vallezo.maximo.notify.util.ScriptRunner
import com.vallezo.maximo.notify.util.db.DbServerType
import com.vallezo.maximo.notify.util.toGenericLogger
import com.vallezo.maximo.notify.util.use
import com.martiansoftware.jsap.FlaggedOption
import com.martiansoftware.jsap.JSAP
import com.martiansoftware.jsap.Switch
import com.martiansoftware.jsap.UnflaggedOption

import java.io.IOException
import java.io.Reader
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.sql.SQLWarning
import java.util.Properties

import kotlin.jvm.JvmStatic
import kotlin.system.exitProcess

import org.apache.log4j.LogManager
import org.apache.log4j.Logger
import org.apache.log4j.xml.DOMConfigurator

class InformerDbSetup(
    val params: Params
) {
    /**
     * These strings are written to and compared against the status column of israwschemaversion:
     * UPGRADING while scripts run, READY after success, FAILED after an exception inside the
     * install step.
     */
    val STATUS_READY: String = "READY"
    val STATUS_UPGRADING: String = "UPGRADING"
    val STATUS_FAILED: String = "FAILED"
    /**
     * The only schema version this installer writes; createOrUpgradeSchema treats a stored READY
     * version above it as a downgrade and stops.
     */
    val SCHEMAVERSION: Int = 1

    /** The name of the schema */
    var SCHEMA_NAME: String? = ""

    /**
     * Tableset key used in every israwschemaversion query and write, so a row is identified by the
     * pair (SCHEMAVERSION, QUEUE_TABLESET_NAME).
     */
    val QUEUE_TABLESET_NAME: String = "QUEUE"

    /**
     * Run options built by main: dropExisting comes from --drop-existing and abortOnWarning is the
     * inverse of --survive-warnings, so by default a SQL warning stops the scripts.
     */
    data class Params(
        val jdbcURL: String,
        val userInfo: UserCreds?,
        val dropExisting: Boolean = false,
        val abortOnWarning: Boolean = true
    ) {
        /**
         * When userInfo is null no user or password property is sent and the driver connects with
         * the URL alone.
         */
        data class UserCreds(
            val username: String,
            val userPassword: String?
        )
    }

    /**
     * Must finish its server-specific branch before createOrUpgradeSchema runs, because that
     * branch fills SCHEMA_NAME, which the table-existence queries for DB2, MySQL, SQL Server and
     * PostgreSQL filter on.
     */
    private fun execute() {
        LOGGER.info("Attempting to connect using ${params.jdbcURL}")

        // Properties is a Hashtable and rejects null values, so userPassword must be non-null
        // whenever userInfo is set; main only builds UserCreds after a non-blank password is read.
        val connectionProps = Properties().apply {
            params.userInfo?.also {
                put("user", it.username)
                put("password", it.userPassword)
            }
        }

        LOGGER.info("JDBC String: ${params.jdbcURL}")

        // Class.forName loads the driver class so DriverManager can hand it the URL; for any other
        // prefix nothing is loaded and getConnection relies on drivers it discovers itself,
        // failing with SQLException if none accepts the URL.
        if (params.jdbcURL.startsWith("jdbc:sqlite:")) {
            Class.forName("org.sqlite.JDBC")
        } else if (params.jdbcURL.startsWith("jdbc:oracle:")) {
            Class.forName("oracle.jdbc.OracleDriver")
        } else if (params.jdbcURL.startsWith("jdbc:db2:")) {
            Class.forName("com.ibm.db2.jcc.DB2Driver")
        } else if (params.jdbcURL.startsWith("jdbc:mysql:")) {
            Class.forName("com.mysql.jdbc.Driver")
        } else if (params.jdbcURL.startsWith("jdbc:sqlserver:")) {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver")
        } else if (params.jdbcURL.startsWith("jdbc:postgresql:")) {
            Class.forName("org.postgresql.Driver")

        }

        DriverManager.getConnection(params.jdbcURL, connectionProps).use { conn ->
            conn.autoCommit = true

            // The server type picked here selects every server-specific query and script name
            // below; a type with no branch stops the run before anything is written.
            val serverType = DbServerType.identify(conn)

            when (serverType) {
                DbServerType.SQLITE -> {
                    println("Connected to ${conn.metaData.databaseProductName} version ${conn.metaData.databaseProductVersion}")
                    // Use non-safe journaling settings, to get better performance
                    conn.createStatement().use {
                        // synchronous OFF and an in-memory journal trade crash safety for speed,
                        // so a crash during the run can leave the SQLite file inconsistent.
                        it.execute("PRAGMA synchronous = OFF")
                        it.execute("PRAGMA journal_mode = MEMORY")
                    }
                }
                DbServerType.ORACLE -> {
                    println("Connected to ${conn.metaData.databaseProductName} version ${conn.metaData.databaseProductVersion}")
                    //SCHEMA_NAME left as-is for Oracle.
                }
                DbServerType.DB2 -> {
                    println("Connected to ${conn.metaData.databaseProductName} version ${conn.metaData.databaseProductVersion}")
                    // Stores the connection's current schema so the existence check only finds
                    // israwschemaversion owned by that schema; the same holds for the MySQL, SQL
                    // Server and PostgreSQL branches below.
                    SCHEMA_NAME = conn.queryForString("SELECT current_schema FROM SYSIBM.dual")
                }
                DbServerType.MYSQL -> {
                    println("Connected to ${conn.metaData.databaseProductName} version ${conn.metaData.databaseProductVersion}")
                    SCHEMA_NAME = conn.queryForString("SELECT database()")
                }
                DbServerType.MSSQL -> {
                    println("Connected to ${conn.metaData.databaseProductName} version ${conn.metaData.databaseProductVersion}")
                    SCHEMA_NAME = conn.queryForString("SELECT SCHEMA_NAME()")
                }
                DbServerType.POSTGRESQL -> {
                    println("Connected to ${conn.metaData.databaseProductName} version ${conn.metaData.databaseProductVersion}")
                    SCHEMA_NAME = conn.queryForString("SELECT current_schema()")
                }
                else -> throw IllegalArgumentException("${conn.metaData.databaseProductName} is not supported")
            }

            // Runs inside the connection block, so every statement the setup issues shares this
            // one connection.
            createOrUpgradeSchema(conn, serverType)

        }
    }


    /**
     * Decides from the stored version and status whether to skip, stop or install. Example with
     * SCHEMAVERSION 1: no table means install; a READY version 1 means return; a READY version 2
     * means stop; a status row FAILED for version 1 means stop unless dropExisting. With
     * dropExisting all checks are skipped and the tables are dropped and recreated.
     */
    private fun createOrUpgradeSchema(conn: Connection, serverType: DbServerType) {

        // Does the table exist?
        // The way to determine that depends on the database server type.
        val schematableExists = when (serverType) {
            // The table name literal is upper case for SQLite, Oracle and DB2 and lower case for
            // the other servers; it has to match how each catalog stores the name, or an existing
            // table is reported as missing and a fresh install is attempted.
            DbServerType.SQLITE -> {
                val sql =
                    "SELECT 1 FROM sqlite_master WHERE TYPE = 'table' AND name = 'ISRAWSCHEMAVERSION'"

                conn.queryForExists(sql)
            }
            DbServerType.ORACLE -> {
                val sql =
                    "SELECT 1 FROM all_objects WHERE object_type = 'TABLE' AND object_name = 'ISRAWSCHEMAVERSION'"
                // Unlike the DB2, MySQL, SQL Server and PostgreSQL checks, this query has no owner
                // filter, so a table with this name in any schema visible to the user counts as
                // existing.
                conn.queryForExists(sql)

            }
            DbServerType.DB2 -> {
                val sql =
                    "SELECT 1 FROM SYSIBM.systables WHERE TYPE = 'T' AND name = 'ISRAWSCHEMAVERSION' AND creator = '" + SCHEMA_NAME + "'"
                conn.queryForExists(sql)

            }
            DbServerType.MYSQL -> {
                val sql =
                    "SELECT 1 FROM information_schema.tables WHERE table_name = 'israwschemaversion' AND table_schema = '" + SCHEMA_NAME + "'"
                conn.queryForExists(sql)
            }
            DbServerType.MSSQL -> {
                val sql =
                    "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'israwschemaversion' AND TABLE_SCHEMA = '" + SCHEMA_NAME + "'"
                conn.queryForExists(sql)
            }
            DbServerType.POSTGRESQL -> {
                val sql =
                    "SELECT 1 FROM information_schema.tables WHERE table_name = 'israwschemaversion' AND table_schema = '" + SCHEMA_NAME + "'"
                conn.queryForExists(sql)
            }
            else -> {
                throw SQLException("DBMS is not supported")

            }
        }

        val existingSchemaVersion: Int? = if (schematableExists) {
            val existingSchemaVersionSql = """
            SELECT schemaversion
            FROM israwschemaversion
            WHERE status = '$STATUS_READY' AND tableset = '$QUEUE_TABLESET_NAME'
            ORDER BY schemaversion DESC
            """.trimIndent()
            // The ordering puts the highest READY version first for this tableset; versions in any
            // other status are not seen here.
            conn.queryForInt(existingSchemaVersionSql)
        } else null

        // Only a higher stored version stops the run at this point; a lower one, for example 0,
        // falls through to the status check and the upgrade step.
        if (!params.dropExisting){
            if (existingSchemaVersion == null) {
                LOGGER.info("No Informer schema was found. Installing version ${SCHEMAVERSION}.")
            } else if (existingSchemaVersion == SCHEMAVERSION) {
                LOGGER.info("Informer schema version $SCHEMAVERSION is already in place. Nothing to do.")
                return
            } else if (existingSchemaVersion > SCHEMAVERSION) {
                if (!params.dropExisting) {
                    throw TerminatingException(
                        """
                    The existing Informer schema version $existingSchemaVersion is later than the schema version this installer would apply (version $SCHEMAVERSION).
                    Downgrade is not supported.
                    Either apply changes manually, or rerun this tool with the --drop-existing flag to destroy and recreate these tables (LOSING ALL DATA in the process).
                    """.trimIndent()
                    )
                }
            }
        }

        // A second check keyed on this installer's own version regardless of status, so it also
        // catches a version 1 row left FAILED or UPGRADING by an earlier run.
        if (!params.dropExisting) {
            val schemaInstallationStatus: String? = if (schematableExists) {
                val sql = """
                SELECT status
                FROM israwschemaversion
                WHERE schemaversion = $SCHEMAVERSION AND tableset = '$QUEUE_TABLESET_NAME'
                """.trimIndent()
                conn.queryForString(sql)
            } else null

            // Any status other than READY or FAILED, such as UPGRADING from an interrupted run,
            // matches no branch and the installation proceeds.
            when (schemaInstallationStatus) {
                STATUS_READY -> {
                    LOGGER.info("Schema version $SCHEMAVERSION for $QUEUE_TABLESET_NAME table set is already installed. Nothing to do.")
                    return
                }
                STATUS_FAILED -> {
                    if (!params.dropExisting) {
                        throw TerminatingException(
                            """
                        Previous attempt to upgrade failed. Current state is unknown; Unable to proceed.
                        Either apply changes manually, or rerun this tool with the --drop-existing flag to destroy and recreate these tables (LOSING ALL DATA in the process).
                        """.trimIndent()
                        )
                    }
                }
                null -> LOGGER.debug("No schema installation information was found. Proceeding with installation/upgrade.")
            }

            // The marker is only written when the table already exists, since the update-or-insert
            // needs it; on a fresh database the first status write is READY at the end.
            if (schematableExists) {
                setSchemaInstallationStatus(conn, STATUS_UPGRADING);
            }
        }

        // Exceptions from the checks above happen before this block and leave the status
        // untouched; anything thrown inside it marks the row FAILED, which makes the next run
        // without --drop-existing stop at the FAILED branch.
        try {
            if (params.dropExisting) {
                dropAllTables(conn, serverType)
                createAllTables(conn, serverType)
            } else {
                // We don't yet have any schema status to recognize.
                // As soon as we have at least one version in place that needs upgrade, we can begin testing for it here.
                val noUpgradesNeeded: Boolean = if (existingSchemaVersion == null) {
                    // No schema is in place.
                    true
                } else if (existingSchemaVersion == 0) {
                     true
                } else {
                    false
                }

                // Trace: stored version null or 0 creates all tables; any other value that reaches
                // here, for example -1, is unrecognized and throws, which the catch below turns
                // into a FAILED status.
                if (!noUpgradesNeeded) {
                    // We recognize no versions to upgrade from the existing schema
                    throw TerminatingException("Existing schema version of $existingSchemaVersion is unrecognized. Unable to proceed.")
                } else {
                    // Informer is not yet installed for this Maximo instance.
                    createAllTables(conn, serverType)
                }
            }

            // Written only after every script has completed, so READY always means the full create
            // sequence ran on this connection.
            setSchemaInstallationStatus(conn, STATUS_READY);

        } catch (e: Exception) {
            try {
                setSchemaInstallationStatus(conn, STATUS_FAILED);

            } catch (nestedException: Exception) {
                // Ignore a nested exception, so that we just throw the original exception "e" up the chain.
            }
            throw e // rethrow the exception no matter what
        }
    }

    /**
     * Works as an upsert keyed on (SCHEMAVERSION, QUEUE_TABLESET_NAME): an UPDATE sets the status
     * and the fixed infversion literal, and only if it matched no row is a new row inserted, so
     * repeated calls keep a single row for that key.
     */
    private fun setSchemaInstallationStatus(conn: Connection, status: String) {
            val rowsUpdate = conn.executeUpdate("""
                UPDATE israwschemaversion
                SET status = '$status', infversion = '6.4.0'
                WHERE schemaversion = $SCHEMAVERSION AND tableset = '$QUEUE_TABLESET_NAME'
                """.trimIndent()
            )
            if (rowsUpdate < 1) {
                // If we match zero rows, then the value will be inserted instead
                val insertsql = """
                INSERT INTO israwschemaversion (schemaversion, tableset, infversion, status)
                VALUES ($SCHEMAVERSION, '$QUEUE_TABLESET_NAME', '6.4.0', '$status')
                """.trimIndent()
                conn.executeUpdate(insertsql)
            }
    }

    /**
     * Every supported server runs the same five scripts in the same order, master tables first; an
     * exception from one script skips all later ones and reaches the FAILED handler in
     * createOrUpgradeSchema.
     */
    private fun createAllTables(conn: Connection, dbServerType: DbServerType) {
        when (dbServerType) {
            DbServerType.SQLITE -> {
                runScript(conn, dbServerType, "mastertables_sqlite.sql")
                runScript(conn, dbServerType, "catalogqueue_sqlite.sql")
                runScript(conn, dbServerType, "notificationqueue_sqlite.sql")
                runScript(conn, dbServerType, "pushqueue_sqlite.sql")
                runScript(conn, dbServerType, "queuemonitor_sqlite.sql")
            }
            DbServerType.ORACLE -> {
                runScript(conn, dbServerType, "mastertables_oracle.sql")
                runScript(conn, dbServerType, "catalogqueue_oracle.sql")
                runScript(conn, dbServerType, "notificationqueue_oracle.sql")
                runScript(conn, dbServerType, "pushqueue_oracle.sql")
                runScript(conn, dbServerType, "queuemonitor_oracle.sql")
            }
            DbServerType.DB2 -> {
                runScript(conn, dbServerType, "mastertables_db2.sql")
                runScript(conn, dbServerType, "catalogqueue_db2.sql")
                runScript(conn, dbServerType, "notificationqueue_db2.sql")
                runScript(conn, dbServerType, "pushqueue_db2.sql")
                runScript(conn, dbServerType, "queuemonitor_db2.sql")
            }
            DbServerType.MYSQL -> {
                runScript(conn, dbServerType, "mastertables_mysql.sql")
                runScript(conn, dbServerType, "catalogqueue_mysql.sql")
                runScript(conn, dbServerType, "notificationqueue_mysql.sql")
                runScript(conn, dbServerType, "pushqueue_mysql.sql")
                runScript(conn, dbServerType, "queuemonitor_mysql.sql")
            }
            DbServerType.MSSQL -> {
                runScript(conn, dbServerType, "mastertables_mssql.sql")
                runScript(conn, dbServerType, "catalogqueue_mssql.sql")
                runScript(conn, dbServerType, "notificationqueue_mssql.sql")
                runScript(conn, dbServerType, "pushqueue_mssql.sql")
                runScript(conn, dbServerType, "queuemonitor_mssql.sql")
            }
            DbServerType.POSTGRESQL -> {
                runScript(conn, dbServerType, "mastertables_postgresql.sql")
                runScript(conn, dbServerType, "catalogqueue_postgresql.sql")
                runScript(conn, dbServerType, "notificationqueue_postgresql.sql")
                runScript(conn, dbServerType, "pushqueue_postgresql.sql")
                runScript(conn, dbServerType, "queuemonitor_postgresql.sql")
            }
            else -> throw TerminatingException("Database of type $dbServerType does not have defined table creation scripts, and must be configured manually.")
        }
    }

    /**
     * Called only with --drop-existing, immediately before createAllTables, with one drop script
     * per server.
     */
    private fun dropAllTables(conn: Connection, dbServerType: DbServerType) {
        when (dbServerType) {
            DbServerType.SQLITE -> runScript(conn, dbServerType, "droptables_sqlite.sql")
            DbServerType.ORACLE -> runScript(conn, dbServerType, "droptables_oracle.sql")
            DbServerType.DB2 -> runScript(conn, dbServerType, "droptables_db2.sql")
            DbServerType.MYSQL -> runScript(conn, dbServerType, "droptables_mysql.sql")
            DbServerType.MSSQL -> runScript(conn, dbServerType, "droptables_mssql.sql")
            DbServerType.POSTGRESQL -> runScript(conn, dbServerType, "droptables_postgresql.sql")
            else -> throw TerminatingException("Database of type $dbServerType does not have defined table drop scripts, and must be configured manually.")
        }
    }

    /**
     * A new ScriptRunner is built for each script with this run's logger and abortOnWarning, so
     * --survive-warnings applies to every script alike.
     */
    private fun runScript(conn: Connection, dbServerType: DbServerType, scriptName: String) {
        useScript(scriptName) {
            ScriptRunner(conn, dbServerType, LOGGER.toGenericLogger(), params.abortOnWarning).runScript(it)
        }
    }

    /**
     * The first location that resolves wins, for example informer/scripts/x.sql takes precedence
     * over scripts/x.sql; the block's result is not returned to the caller.
     */
    private fun <R> useScript(scriptName: String, block: (Reader) -> R) {
        // Locating the script.
        // This will work for the JAR file is the scripts are all still inside the JAR
        // It will work for development in IntelliJ if they are in the classpath
        // It will work in situations where the classpath points to a location
        //  containing an informer directory, and that directory contains a scripts folder,
        //  which is otherwise identitical ot the informer/scripts dir, but just externalized.
        // It will work in situations where the scripts folder is sitting inside the working directory.
        val url =
            ClassLoader.getSystemResource("informer/scripts/$scriptName")
                ?: ClassLoader.getSystemResource("scripts/$scriptName")
                ?: ClassLoader.getSystemResource(scriptName)
                ?: throw IOException("Resource not found: $scriptName")

        LOGGER.info("Running script file found at $url")
        url.openStream().bufferedReader().use(block)

    }

    /** Used to terminate execution with a short error message, as opposed to a stacktrace */
    class TerminatingException(msg: String) : Exception(msg)


    companion object {
        /**
         * Shared by the static main and by every instance method, so all output follows the log4j
         * configuration loaded at the start of main.
         */
        val LOGGER: Logger = LogManager.getLogger(InformerDbSetup::class.java)

        /**
         * Order matters: logging is configured first so that parse and connection errors are
         * logged. Exit status is 1 after printing help or argument errors, and -1 after any
         * failure caught below.
         */
        @JvmStatic
        fun main(args: Array<String>) {

            // LOAD LOGGING CONFIG
            // Since we can't depend on any default locations from our working directory,
            // the config is looked up on the classpath.
            val log4jConfigFileName = "log4j_informer_dbtool.xml"

            // Looks under informer/ first and then the classpath root; without the file the run
            // stops before any argument is parsed.
            val url = ClassLoader.getSystemResource("informer/$log4jConfigFileName")
                    ?: ClassLoader.getSystemResource(log4jConfigFileName)
                    ?: throw IOException("Resource not found: $log4jConfigFileName")

            DOMConfigurator.configure(url)

            try {
                // These ids serve both to register each parameter and to read its parsed value, so
                // a registration and its lookup must use the same string.
                val paramJdbcURL = "jdbcURL"

                val paramDbUser = "dbuser"
                val paramDbPass = "dbpass"
                val paramDropExisting = "drop-existing"
                val paramSurviveWarnings = "survive-warnings"
                val paramHelp = "help"

                // ARG PARSING
                val jsap = JSAP()

                // JDBC String
                UnflaggedOption(paramJdbcURL).apply {
                    setStringParser(JSAP.STRING_PARSER)
                    setRequired(true)
                    // Non-greedy, so exactly one positional value is taken as the JDBC URL.
                    setGreedy(false)
                    setHelp("The connection string to reach the database")
                }.also(jsap::registerParameter)

                // User and Password
                FlaggedOption(paramDbUser).apply {
                    setStringParser(JSAP.STRING_PARSER)
                    setRequired(false)
                    // Supplying -u is what turns on credentials; without it -p is not used.
                    setShortFlag('u')
                    setLongFlag("username")
                    setHelp("""
                        Database username to access the resource specified via the JDBC URL.
                        If a password parameter is not also provided, you will be prompted.
                    """.trimIndent())
                }.also(jsap::registerParameter)

                FlaggedOption(paramDbPass).apply {
                    setStringParser(JSAP.STRING_PARSER)
                    setRequired(false)
                    setShortFlag('p')
                    setLongFlag("password")
                    setHelp("""
                        Database passsword for the specified username.
                        Useful only when combined with the --user option.
                        If unspecified, you will be prompted.
                    """.trimIndent())
                }.also(jsap::registerParameter)

                // Drop Existing Tables
                Switch(paramDropExisting).apply {
                    // A switch with no value; when present it sets Params.dropExisting, which
                    // destroys and recreates the tables.
                    setLongFlag("drop-existing")
                    setHelp("""
                        Indicates that existing tables should be dropped, and a new schema created from scratch.
                    """.trimIndent())
                }.also(jsap::registerParameter)

                // SURVIVE SQLWARNINGS
                Switch(paramSurviveWarnings).apply {
                    // Read below and inverted into abortOnWarning, so the flag being absent means
                    // warnings abort.
                    setLongFlag("survive-warnings")
                    setHelp("""
                        Should the database return a non-fatal 'warning' message, this flag indicates that
                        the user wishes the process to continue. The warning will still be reported in the log,
                        which should always be reviewed.
                         """.trimIndent())
                }.also(jsap::registerParameter)

                // HELP SWITCH
                Switch(paramHelp).apply {
                    setShortFlag('h')
                    setLongFlag("help")
                    setHelp("Print this help information.")
                }.also(jsap::registerParameter)

                try {
                    val parsedArgs = jsap.parse(args)

                    // Help is checked before success(), so -h works even without the required JDBC
                    // URL, which would otherwise be reported as an error.
                    if (parsedArgs.getBoolean("help")) {
                        val help = jsap.help

                        println(help)

                        exitProcess(1)
                    }

                    if (!parsedArgs.success()) {
                        // JSAP collects parse problems in the result instead of throwing, so each
                        // message is printed here followed by the usage text.
                        parsedArgs.errorMessageIterator.forEach { System.err.println("Error: $it") }
                        System.err.println(jsap.help)
                        exitProcess(1)
                    }

                    // Credentials are built only when a username is given; a password passed
                    // without a username is ignored. A blank or missing password is prompted for
                    // until a non-blank one is entered; the end of input ends the run.
                    val userInfo: Params.UserCreds? = parsedArgs.getString(paramDbUser)?.let { dbUserName ->
                        var dbPassword = parsedArgs.getString(paramDbPass)
                        while (dbPassword.isNullOrBlank()) {
                            dbPassword = promptForPassword("Enter password for User ${dbUserName}")
                        }
                        Params.UserCreds(
                            username = dbUserName,
                            userPassword = dbPassword
                        )
                    }

                    // getBoolean with a false default keeps absent switches false instead of
                    // failing the lookup.
                    val params = Params(
                        jdbcURL = parsedArgs.getString(paramJdbcURL),
                        userInfo = userInfo,
                        dropExisting = parsedArgs.getBoolean(paramDropExisting, false),
                        abortOnWarning = !parsedArgs.getBoolean(paramSurviveWarnings, false)
                    )

                    val instance = InformerDbSetup(params)

                    instance.execute()

                } catch (e: IllegalStateException) {
                    // Prints usage before rethrowing; the outer catch then logs the error and
                    // exits with -1.
                    System.err.println(jsap.help)
                    throw e
                }

            } catch (e: SQLWarning) {
                // SQLWarning is caught before the general Exception handler, so a warning gets
                // this explanation pointing to --survive-warnings.
                LOGGER.error(
                    """
                    Execution is terminating due to a SQLWarning:
                    ${e.message}
                    The log may contain further detail about the statement being executed when the warning occurred.
                    The --survive-warnings flag can be used to treat such warning messages as non-fatal.
                    """.trimIndent()
                )
                exitProcess(-1)
            } catch (e: TerminatingException) {
                LOGGER.error("Fatal error: $e")
                exitProcess(-1)
            } catch (e: Exception) {
                // The stack trace is only logged at debug level; the error line stays a single
                // message.
                LOGGER.debug("Fatal error: $e", e)
                LOGGER.error("Fatal error: $e")
                exitProcess(-1)
            }
        }

        /**
         * Returns the trimmed input when it is not blank; on blank input it returns defaultValue
         * if one is given, otherwise it prompts again.
         */
        private fun promptForString(msg: String, defaultValue: String?): String? {
            var value: String?
            while (true) {
                if (defaultValue == null) {
                    println(msg)
                } else {
                    println("$msg [$defaultValue]")
                }
                value = readLine()?.trim()

                if (value != null && value.isNotBlank()) return value
                if (defaultValue != null) return defaultValue
            }
        }

        /**
         * With a Console the input is read without echo and not trimmed; without one the line is
         * echoed and trimmed. End of input on either path throws TerminatingException, and an
         * empty entry prompts again, so a null is never returned.
         */
        private fun promptForPassword(msg: String): String? {
            var value: String?
            val console = System.console()
            while (true) {
                value = if (console != null) {
                    console.readPassword("$msg: ")?.let{ String(it) }
                } else {
                    println("$msg: ")
                    println("(Warning: A Console reference could not be obtained, so your password will appear in plaintext)")
                    readLine()?.trim()
                }
                if (value == null) throw TerminatingException("No password could be read from input.")
                if (!value.isNullOrEmpty()) return value
            }
        }

        /**
         * Accepts y, yes, n or no in any case; Enter or end of input returns defaultValue when
         * set, for example false for a [y/N] prompt, and anything else prompts again.
         */
        private fun promptForBoolean(msg: String, defaultValue: Boolean?): Boolean {
            while (true) {
                when (defaultValue) {
                    false -> println("$msg [y/N]")
                    true -> println("$msg [Y/n]")
                    null -> println("$msg [y/n]")
                }
                val choice = readLine()?.trim()?.lowercase()
                when (choice) {
                    "y", "yes" -> return true
                    "n", "no" -> return false
                    "", null -> if (defaultValue != null) return defaultValue
                }
            }
        }

    }
}
