/*
 * Stand-in for the host's psdi.server.MXServer: the server singleton. It reads the settings
 * (maximo.properties), connects to the database, creates the stand-in's own system schema when it is
 * missing, builds and starts the services registered in maxservice, holds the named caches and answers
 * properties, users, languages and the date. Not the host: no clustering, no RMI.
 */
package psdi.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import psdi.mbo.MaxLookupMapCache;
import psdi.mbo.MaxMessageCache;
import psdi.mbo.MaximoCache;
import psdi.mbo.MaximoDD;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Builds the server singleton on first getMXServer: settings come from the file named by the
 * maximo.properties system property or the class-path resource, with mxe.* system properties laid
 * over them, then the database is created if missing, the schema and add-on data are installed,
 * and the system user is loaded. startServices builds each active maxservice row before init()ing
 * any, and lookup inits a service on first use, once per name. shutdown stops the cron scheduler,
 * destroys the services and clears the singleton. Mail with attachments or URLs is refused.
 */
public class MXServer implements MboServerInterface {
    public static final String SETTINGS_PROPERTY = "maximo.properties";
    static final MXLogger LOG = MXLoggerFactory.getLogger("maximo.server");

    private static MXServer instance;
    private static final EventTopicTree EVENT_TOPICS = new EventTopicTree();

    private final Properties config = new Properties();
    private final DBManager dbManager;
    private final UserInfo systemUser;
    private final Map<String, Object> services = new LinkedHashMap<>();
    private final java.util.Set<String> initialised = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());
    private final Map<String, MaximoCache> caches = new ConcurrentHashMap<>();
    private final String baseLang;
    private final MaximoDD maximoDD;
    private final MaxMessageCache maxMessageCache;
    private final MaxPropCache maxPropCache = new MaxPropCache(this);
    private volatile boolean started;
    private static final BulletinBoard BULLETIN_BOARD = new BulletinBoard();
    private final psdi.security.AdminModeManager adminMode = new psdi.security.AdminModeManager();
    private final ConditionCache conditionCache = new ConditionCache(this);

    /** The singleton, created and connected on first use. */
    public static synchronized MXServer getMXServer() throws RemoteException {
        if (instance == null) {
            try {
                instance = new MXServer();
            } catch (Exception e) {
                throw new RemoteException("The host stand-in could not start: " + e.getMessage(), e);
            }
        }
        return instance;
    }

    /**
     * Forgets the singleton after stopping its services, so a new one reads the settings again. The services
     * stop without the lock: their threads still reach the server (getMXServer) while they end.
     */
    public static void shutdown() {
        MXServer s;
        synchronized (MXServer.class) {
            s = instance;
        }
        if (s == null) return;
        CronTaskManager.stop();
        for (Object svc : s.services.values()) {
            if (svc instanceof Service) ((Service) svc).destroy();
        }
        s.maximoDD.close();
        synchronized (MXServer.class) {
            instance = null;
        }
    }

    private MXServer() throws IOException, SQLException {
        String file = System.getProperty(SETTINGS_PROPERTY);
        try (InputStream in = file != null ? new FileInputStream(file)
                : MXServer.class.getResourceAsStream("/maximo.properties")) {
            if (in != null) config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("mxe.")) config.setProperty(name, System.getProperty(name));
        }
        psdi.security.ConnectionKey systemKey;
        dbManager = new DBManager(config, null);
        dbManager.createDatabaseIfMissing();
        try (Connection c = dbManager.newConnection()) {
            createSchemaIfMissing(c);
            installAddOn(c);
            baseLang = queryString(c, "select languagecode from language where baselanguage = 1", "EN");
        }
        systemUser = loadUser(config.getProperty("mxe.adminuserloginid", "MAXADMIN"));
        systemKey = systemUser.getConnectionKey();
        dbManager.setSystemConnectionKey(systemKey);
        maximoDD = new MaximoDD(dbManager);
        maxMessageCache = new MaxMessageCache(dbManager);
        addToMaximoCache(maximoDD.getName(), maximoDD);
        addToMaximoCache("LookupKeyMap", new MaxLookupMapCache(dbManager));
    }

    private static void createSchemaIfMissing(Connection c) throws SQLException, IOException {
        try (ResultSet rs = c.getMetaData().getTables(null, null, "maxobject", null)) {
            if (rs.next()) return;
        }
        LOG.info("Creating the host stand-in's system schema");
        runScript(c, MXServer.class.getResourceAsStream("/stubs-schema.sql"));
    }

    /**
     * Installs the add-on's own data the way the host's install does: its install script while its object is not
     * registered in maxobject, then its queue setup tool on this database while the queue table is missing
     * (settings mxe.addon.installscript, mxe.addon.installobject, mxe.addon.queuesetup, mxe.addon.queuetable).
     */
    private void installAddOn(Connection c) throws SQLException, IOException {
        String script = config.getProperty("mxe.addon.installscript");
        String object = config.getProperty("mxe.addon.installobject");
        if (script != null && object != null
                && queryString(c, "select objectname from maxobject where objectname = ?", null, object) == null) {
            InputStream in = MXServer.class.getClassLoader().getResourceAsStream(script);
            if (in == null) {
                LOG.warn("The add-on's install script " + script + " is not on the class path");
            } else {
                LOG.info("Installing the add-on from " + script);
                runScript(c, in);
            }
        }
        String tool = config.getProperty("mxe.addon.queuesetup");
        String table = config.getProperty("mxe.addon.queuetable");
        if (tool == null || table == null) return;
        try (ResultSet rs = c.getMetaData().getTables(null, null, table, null)) {
            if (rs.next()) return;
        }
        List<String> args = new ArrayList<>();
        String user = config.getProperty("mxe.db.user", "");
        String password = config.getProperty("mxe.db.password", "");
        String url = config.getProperty("mxe.db.url");
        if (password.isEmpty()) {
            args.add(url + (url.contains("?") ? "&" : "?") + "user=" + user);
        } else {
            args.addAll(java.util.Arrays.asList(url, "-u", user, "-p", password));
        }
        try {
            LOG.info("Creating the add-on's queue tables with " + tool);
            Class.forName(tool).getMethod("main", String[].class).invoke(null, (Object) args.toArray(new String[0]));
        } catch (ClassNotFoundException e) {
            LOG.warn("The add-on's queue setup " + tool + " is not on the class path");
        } catch (ReflectiveOperationException e) {
            throw new IOException("The add-on's queue setup failed", e);
        }
    }

    /** Runs a script of statements separated by lines ending in ';'. */
    public static void runScript(Connection c, InputStream in) throws SQLException, IOException {
        StringBuilder sb = new StringBuilder();
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            char[] buf = new char[8192];
            for (int n; (n = r.read(buf)) > 0; ) sb.append(buf, 0, n);
        }
        boolean auto = c.getAutoCommit();
        c.setAutoCommit(false);
        try (Statement st = c.createStatement()) {
            StringBuilder stmt = new StringBuilder();
            for (String line : sb.toString().split("\n")) {
                String t = line.trim();
                if (t.startsWith("--") || t.isEmpty()) continue;
                stmt.append(line).append('\n');
                if (t.endsWith(";")) {
                    String sql = stmt.toString().trim();
                    st.execute(sql.substring(0, sql.length() - 1));
                    stmt.setLength(0);
                }
            }
            c.commit();
        } catch (SQLException e) {
            c.rollback();
            throw e;
        } finally {
            c.setAutoCommit(auto);
        }
    }

    private static String queryString(Connection c, String sql, String dflt, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getString(1) != null ? rs.getString(1) : dflt;
            }
        }
    }

    private UserInfo loadUser(String loginOrUser) throws SQLException {
        try (Connection c = dbManager.newConnection();
             PreparedStatement ps = c.prepareStatement(
                     "select u.userid, u.loginid, u.personid, p.displayname, p.language from maxuser u"
                             + " left join person p on p.personid = u.personid"
                             + " where upper(u.userid) = upper(?) or upper(u.loginid) = upper(?)")) {
            ps.setString(1, loginOrUser);
            ps.setString(2, loginOrUser);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                String lang = rs.getString(5) != null ? rs.getString(5) : baseLang;
                return new UserInfo(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), lang);
            }
        }
    }

    // ---------------------------------------------------------------- services

    /** Builds every active service in maxservice and init()s it, then marks the server started. */
    public synchronized void startServices() throws SQLException {
        addToMaximoCache("MAXPROP", maxPropCache);
        addToMaximoCache("ADMINMODE", adminMode);
        List<String[]> rows = new ArrayList<>();
        try (Connection c = dbManager.newConnection();
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select servicename, classname from maxservice where active = 1 order by servicename")) {
            while (rs.next()) rows.add(new String[]{rs.getString(1), rs.getString(2)});
        }
        // all are built first, then each is started; a service that another one looks up while starting is
        // started at that lookup, whatever the order of the rows
        for (String[] row : rows) {
            if (services.containsKey(row[0])) continue;
            try {
                Class<?> cls = Class.forName(row[1]);
                Object svc;
                try {
                    svc = cls.getConstructor(MXServer.class).newInstance(this);
                } catch (NoSuchMethodException e) {
                    svc = cls.getConstructor().newInstance();
                }
                if (svc instanceof AppService) ((AppService) svc).setup(this, row[0]);
                services.put(row[0], svc);
            } catch (ReflectiveOperationException | LinkageError e) {
                LOG.error("Service " + row[0] + " could not be built from " + row[1], e);
            }
        }
        for (String name : new ArrayList<>(services.keySet())) initService(name);
        started = true;
    }

    private void initService(String name) {
        if (!initialised.add(name)) return;
        Object svc = services.get(name);
        try {
            if (svc instanceof Service) ((Service) svc).init();
            LOG.info("Service " + name + " started (" + svc.getClass().getName() + ")");
        } catch (RuntimeException e) {
            LOG.error("Service " + name + " failed to start", e);
        }
    }

    public Object lookup(String name) throws MXException, RemoteException {
        Object svc = services.get(name.toUpperCase());
        if (svc == null) throw new MXApplicationException("system", "noservice", new Object[]{name});
        initService(name.toUpperCase());
        return svc;
    }

    public Object lookupLocal(String name) throws MXException, RemoteException {
        return lookup(name);
    }

    public boolean isMxserverStarted() {
        return started;
    }

    /** Whether a server of this JVM has started its services (MXServerInfo). */
    static synchronized boolean isRunning() {
        return instance != null && instance.started;
    }

    /** Admin mode of this server (the stand-in is one server: the flag does not widen the check). */
    public boolean isAdminModeOn(boolean b) throws MXException {
        return adminMode.isAdminModeOnThisInstance();
    }

    public boolean isAdminModePending() {
        return adminMode.isAdminModePendingThisInstance();
    }

    public ConditionCache getConditionCache() {
        return conditionCache;
    }

    public static BulletinBoard getBulletinBoard() {
        return BULLETIN_BOARD;
    }

    /** Sends a mail through the settings' SMTP server (MailSender); attachments are not supported. */
    public static void sendEMail(String to, String cc, String bcc, String from, String subject, String msg,
                                 String replyTo, String[] attachments, String[] urls) throws javax.mail.MessagingException {
        if ((attachments != null && attachments.length > 0) || (urls != null && urls.length > 0)) {
            throw new javax.mail.MessagingException("The host stand-in sends no mail attachments");
        }
        try {
            MailSender.send(getMXServer(), to, cc, bcc, from, subject, msg, replyTo);
        } catch (RemoteException e) {
            throw new javax.mail.MessagingException(e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- business objects, messages, events

    /** A new, unread set of the object (maxobject) acting for the user. */
    public MboSetRemote getMboSet(String name, UserInfo ui) throws MXException, RemoteException {
        return maximoDD.getMboSet(name, ui);
    }

    public MaximoDD getMaximoDD() {
        return maximoDD;
    }

    public MaxMessageCache getMaxMessageCache() {
        return maxMessageCache;
    }

    public static EventTopicTree getEventTopicTree() {
        return EVENT_TOPICS;
    }

    // ---------------------------------------------------------------- caches

    public void addToMaximoCache(String name, MaximoCache c) {
        caches.put(name, c);
        try {
            c.init();
        } catch (MXException e) {
            LOG.error("Cache " + name + " failed to initialise", e);
        }
    }

    public Object getFromMaximoCache(String name) throws RemoteException {
        return caches.get(name);
    }

    public void reloadMaximoCache(String name, boolean b) throws MXException, RemoteException {
        MaximoCache c = caches.get(name);
        if (c != null) c.reload();
    }

    public void reloadMaximoCache(String name, String key, boolean b) throws MXException, RemoteException {
        MaximoCache c = caches.get(name);
        if (c != null) c.reload(key);
    }

    // ---------------------------------------------------------------- settings and identity

    public Properties getConfig() {
        return config;
    }

    /** A JVM system property, else the settings file, else the value in maxpropvalue/maxprop as the MAXPROP cache holds it. */
    public String getProperty(String name) {
        return maxPropCache.getProperty(name, false);
    }

    public String getProperty(String name, String dflt) {
        String v = getProperty(name);
        return v == null ? dflt : v;
    }

    public DBManager getDBManager() {
        return dbManager;
    }

    public UserInfo getSystemUserInfo() throws MXException, RemoteException {
        return systemUser;
    }

    public UserInfo getUserInfo(String user) throws MXException, RemoteException {
        try {
            UserInfo ui = loadUser(user);
            if (ui == null) throw new MXApplicationException("access", "invaliduser", new Object[]{user});
            return ui;
        } catch (SQLException e) {
            throw new MXApplicationException("system", "sql", new Object[]{e.getMessage()}, e);
        }
    }

    public Date getDate() {
        return new Date();
    }

    public String getName() {
        return config.getProperty("mxe.name", "MXServer");
    }

    public String getRegistryHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }

    public String getURL() {
        return "http://" + config.getProperty("mxe.web.host", "127.0.0.1") + ":" + config.getProperty("mxe.web.port", "9080");
    }

    public String getAppServerNameandVersion() {
        return "host stand-in (Jetty " + org.eclipse.jetty.util.Jetty.VERSION + ")";
    }

    public String getBaseLang() {
        return baseLang;
    }

    /** Each enabled language as {code, description}. */
    public String[][] getLanguageList() {
        List<String[]> langs = new ArrayList<>();
        try (Connection c = dbManager.newConnection();
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select languagecode, description from language where enabled = 1 order by languagecode")) {
            while (rs.next()) langs.add(new String[]{rs.getString(1), rs.getString(2)});
        } catch (SQLException e) {
            LOG.warn("Languages could not be read: " + e.getMessage());
        }
        return langs.toArray(new String[0][]);
    }

    /** The text of a message from maxmessages with {0}.. filled in; null when it is not held or no server runs. */
    public static String messageText(String group, String key, Object[] params) {
        MXServer s = instance;
        if (s == null) return null;
        try (Connection c = s.dbManager.newConnection()) {
            String text = queryString(c, "select value from maxmessages where msggroup = ? and msgkey = ?", null, group, key);
            if (text != null && params != null) {
                for (int i = 0; i < params.length; i++) text = text.replace("{" + i + "}", String.valueOf(params[i]));
            }
            return text;
        } catch (SQLException e) {
            return null;
        }
    }

    /** Starts the host stand-in: the server, its services and its web server, then runs until stopped. */
    public static void main(String[] args) throws Exception {
        start().join();
    }

    /** The start without the wait: the server, its services, the cron scheduler and the web server. */
    public static HostWebServer start() throws Exception {
        MXServer server = getMXServer();
        server.startServices();
        CronTaskManager.start(server);
        HostWebServer web = new HostWebServer(server);
        web.start();
        LOG.info("Host stand-in listening on " + web.getURL() + " against " + server.dbManager.getUrl());
        return web;
    }
}
