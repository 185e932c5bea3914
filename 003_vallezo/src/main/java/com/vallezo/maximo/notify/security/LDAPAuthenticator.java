/*
 * Authenticates a user name and password against one or more LDAP directories configured through
 * Maximo system properties, trying each server in turn until one accepts. The public authenticate
 * gets the server count from determineServers and builds an LdapProperties for each server, whose
 * property names carry that server's identifier. It hands each one to the private authenticate.
 * That method either binds directly with a DN built from a user pattern, or binds with a lookup
 * account, searches for the user's entry and rebinds as that entry with the supplied password. A
 * successful bind means success; bind and search failures are logged and count as a rejection.
 */
package com.vallezo.maximo.notify.security;

import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyFault;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import psdi.server.MXServer;
import psdi.server.MaxPropCache;
import psdi.util.MXApplicationException;
import psdi.util.logging.MXLogger;

public class LDAPAuthenticator implements Authenticator {
    /**
     * Reset to an empty string at the start of each server attempt; getErrorMessage returns it.
     */
    String msg;
    
    private static final MXLogger logger = NotifyConstants.INFORMER_LOGGER;    
    
    /**
     * Number of configured servers. The other property names below carry a ".ldap." segment that
     * is rewritten per server.
     */
    public static final String LDAP_SERVERS = "informer.security.ldap.servers";
    public static final String LDAP_URL_PROPERTY = "informer.security.ldap.url";
    public static final String LDAP_SEARCH_BASE_PROPERTY = "informer.security.ldap.searchbase";
    public static final String LDAP_LOOKUP_USER_PROPERTY = "informer.security.ldap.lookup.user";
    public static final String LDAP_LOOKUP_PASSWORD_PROPERTY = "informer.security.ldap.lookup.password";
    public static final String LDAP_LOOKUP_SEARCH_PATH_PROPERTY = "informer.security.ldap.search.path";
    public static final String LDAP_LOOKUP_SEARCH_PATTERN_PROPERTY = "informer.security.ldap.search.pattern";
    public static final String LDAP_USER_PATTERN_PROPERTY = "informer.security.ldap.user.pattern";
    public static final String LDAP_CONTEXT_FACTORY_PROPERTY = "informer.security.ldap.context.factory";
    public static final String LDAP_AUTHENTICATION_PROPERTY = "informer.security.ldap.authtype";
    public static final String LDAP_LOOKUP_SCOPE_PROPERTY = "informer.security.ldap.scope";
    
    /**
     * Keeps the property key beside its value, so missing-setting errors can name the exact key
     * that was read for the current server.
     */
    private static class PropertyValuePair {
        
        private final String property;
        private final String value;
        
        public PropertyValuePair(MaxPropCache maximoProperties, String property) {
            this.property = property;
            this.value = maximoProperties.getProperty(property);
        }
        
        public String getProperty() {
            return property;
        }
        
        public String getValue() {
            return value;
        }
    }

    /**
     * All settings for one server, read from the property cache once, when the object is built.
     */
    private static class LdapProperties {
        private final PropertyValuePair url;
        private final PropertyValuePair searchBase;
        private final PropertyValuePair lookupUser;
        private final PropertyValuePair lookupPassword;
        private final PropertyValuePair lookupSearchPath;
        private final PropertyValuePair lookupSearchPattern;
        private final PropertyValuePair userPattern;
        private final PropertyValuePair contextFactory;
        private final PropertyValuePair authenticationType;
        private final PropertyValuePair lookupScope;

        public LdapProperties(MaxPropCache properties, String identifier) {

            url = new PropertyValuePair(properties, generateProperty(LDAP_URL_PROPERTY, identifier));
            searchBase = new PropertyValuePair(properties, generateProperty(LDAP_SEARCH_BASE_PROPERTY, identifier));
            lookupUser = new PropertyValuePair(properties, generateProperty(LDAP_LOOKUP_USER_PROPERTY, identifier));
            lookupPassword = new PropertyValuePair(properties, generateProperty(LDAP_LOOKUP_PASSWORD_PROPERTY, identifier));
            lookupSearchPath = new PropertyValuePair(properties, generateProperty(LDAP_LOOKUP_SEARCH_PATH_PROPERTY, identifier));
            lookupSearchPattern = new PropertyValuePair(properties, generateProperty(LDAP_LOOKUP_SEARCH_PATTERN_PROPERTY, identifier));
            userPattern = new PropertyValuePair(properties, generateProperty(LDAP_USER_PATTERN_PROPERTY, identifier));
            contextFactory = new PropertyValuePair(properties, generateProperty(LDAP_CONTEXT_FACTORY_PROPERTY, identifier));
            authenticationType = new PropertyValuePair(properties, generateProperty(LDAP_AUTHENTICATION_PROPERTY, identifier));
            lookupScope = new PropertyValuePair(properties, generateProperty(LDAP_LOOKUP_SCOPE_PROPERTY, identifier));
        }

        public PropertyValuePair getUrl() {
            return url;
        }

        public PropertyValuePair getSearchBase() {
            return searchBase;
        }

        public PropertyValuePair getLookupUser() {
            return lookupUser;
        }

        public PropertyValuePair getLookupPassword() {
            return lookupPassword;
        }

        public PropertyValuePair getLookupSearchPath() {
            return lookupSearchPath;
        }

        public PropertyValuePair getLookupSearchPattern() {
            return lookupSearchPattern;
        }

        public PropertyValuePair getUserPattern() {
            return userPattern;
        }

        public PropertyValuePair getContextFactory() {
            return contextFactory;
        }

        public PropertyValuePair getAuthenticationType() {
            return authenticationType;
        }

        public PropertyValuePair getLookupScope() {
            return lookupScope;
        }

        /**
         * For the first server the key is used unchanged. Otherwise the ".ldap." segment is
         * replaced, so server 2 reads informer.security.ldap2.url instead of
         * informer.security.ldap.url.
         */
        private String generateProperty(String property, String identifier) {
            final String rc;
            if (identifier.contentEquals(".ldap.")) {
                rc = property;
            } else {
                rc = property.replace(".ldap.", identifier);
            }
            return rc;
        }
    }

    @Override
    public boolean authenticate(String userName, String password) throws NotifyFault {

        boolean rc = false;

        try {
            MXServer server = MXServer.getMXServer();

            MaxPropCache maximoProperties = (MaxPropCache) server.getFromMaximoCache("MAXPROP");

            // determineServers is evaluated on every loop test, so the count is read from the
            // cache on each pass. Example: a value of 3 tries identifiers .ldap., .ldap2. and
            // .ldap3. in that order and stops at the first success. False is returned when none
            // succeeds.
            for (int x = 1; x <= determineServers(maximoProperties); x++) {
                String identifier = x == 1 ? ".ldap." : ".ldap" + x + ".";
                LdapProperties ldapProperties = new LdapProperties(maximoProperties, identifier);
                
                rc = authenticate(ldapProperties, server.getAppServerNameandVersion(), userName, password);

                if (rc) {
                    break;
                }
            }
            return rc;

        } catch (RemoteException e) {
            // Failures reaching the server remotely are logged and rethrown as NotifyFault rather
            // than treated as a rejection.
            logger.error(e);
            throw new NotifyFault(e);
        }
    }

    /**
     * Tries one server. Returns true only after a bind with the user's credentials succeeds;
     * naming failures and a user who is not found return false.
     */
    private boolean authenticate(LdapProperties ldapProperties, String serverName, String userName, String password) {

        msg = "";
        DirContext ctx = null;
        NamingEnumeration <SearchResult> res = null;
        String serverURL = ldapProperties.getUrl().getValue();
        String searchBase = ldapProperties.getSearchBase().getValue();
        if (searchBase != null && searchBase.trim().length() > 0) {
            if (!searchBase.startsWith("/")) {
                searchBase = "/" + searchBase;
            }
        } else {
            searchBase = "";
        }
        String providerURL = serverURL + searchBase;

        try {
            // A blank URL is a configuration error and raises NotifyFault naming this server's URL
            // property key.
            if (serverURL == null || serverURL.trim().length() <= 0) {

                throw new NotifyFault(new MXApplicationException("informer", "missingProperty",
                        new String []{ldapProperties.getUrl().getProperty()}));
            }

            // Make sure to use the proper context factory given the current app server.
            String contextFactory = ldapProperties.getContextFactory().getValue();
			// When no factory is configured, the choice follows the application server name. Names
			// containing "ibm" in any case get the com.ibm.websphere factory; all others get the
			// standard JNDI LDAP factory.
			if (contextFactory == null || contextFactory.length() <= 0) {
				if (serverName.toLowerCase().contains("ibm")) {
					contextFactory = "com.ibm.websphere.naming.WsnInitialContextFactory";
				} else {
					contextFactory = "com.sun.jndi.ldap.LdapCtxFactory";
				}
            }

            String authType = ldapProperties.getAuthenticationType().getValue();
            if (authType == null || authType.trim().length() <= 0) {
                // Defaults to simple bind when no authentication type is configured.
                authType = "simple";
            }

            Hashtable <Object, Object> env = new Hashtable<>();

            env.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
            env.put(Context.PROVIDER_URL, providerURL);
            env.put(Context.SECURITY_AUTHENTICATION, authType);

            String userPattern = ldapProperties.getUserPattern().getValue();
            // A configured user pattern selects direct bind. MessageFormat fills {0} with the
            // RDN-escaped user name, so pattern uid={0},ou=people and user a,b give
            // uid=a\,b,ou=people.
            if (userPattern != null && userPattern.trim().length() > 0) {
                // Direct bind mode
                String userDN = MessageFormat.format(userPattern, new Object[]{Rdn.escapeValue(userName)});
                env.put(Context.SECURITY_PRINCIPAL, userDN);
                // An empty password would otherwise be accepted as an anonymous bind
                env.put(Context.SECURITY_CREDENTIALS, password == null || password.trim().length() <= 0 ? "incorrect_password" : password);

                // Creating the context performs the bind. A rejected password throws
                // NamingException, which is caught below, so reaching the return means the
                // directory accepted the credentials.
                ctx = new InitialDirContext(env);
                return true;
            } else {
                // Look up and bind mode

                String lookupUser = ldapProperties.getLookupUser().getValue();
                String lookupPassword = ldapProperties.getLookupPassword().getValue();

                // Lookup mode requires a service account; a blank user or password raises
                // NotifyFault naming the missing key.
                if (lookupUser == null || lookupUser.trim().length() <= 0) {

                    throw new NotifyFault(new MXApplicationException("informer",
                            "missingProperty", new String[]{ldapProperties.getLookupUser().getProperty()}));
                }

                if (lookupPassword == null || lookupPassword.trim().length() <= 0) {

                    throw new NotifyFault(new MXApplicationException("informer", "missingProperty",
                            new String[]{ldapProperties.getLookupPassword().getProperty()}));
                }

                env.put(Context.SECURITY_PRINCIPAL, lookupUser);
                env.put(Context.SECURITY_CREDENTIALS, lookupPassword);

                // Binds as the lookup account; this context is closed in the finally block.
                ctx = new InitialDirContext(env);

                // Setup search controls
                SearchControls sc = new SearchControls();

                // Subtree is the default. OBJECT and ONELEVEL are matched case-insensitively, and
                // any other value keeps subtree.
                int scope = SearchControls.SUBTREE_SCOPE;

                String scopeName = ldapProperties.getLookupScope().getValue();
                if (scopeName != null && scopeName.trim().length() > 0) {
                    if (scopeName.equalsIgnoreCase("OBJECT")) {
                        scope = SearchControls.OBJECT_SCOPE;
                    } else if (scopeName.equalsIgnoreCase("ONELEVEL")) {
                        scope = SearchControls.ONELEVEL_SCOPE;
                    }
                }

                sc.setSearchScope(scope);
                // Only the first matching entry is requested.
                sc.setCountLimit(1);

                String searchPath = ldapProperties.getLookupSearchPath().getValue();
                if (searchPath == null || searchPath.trim().length() <= 0) {
                    // A blank search path searches from the provider URL itself, which already
                    // includes the search base.
                    searchPath = "";
                }

                String searchPattern = ldapProperties.getLookupSearchPattern().getValue();
                // The search pattern is required because it is the only way the user is located in
                // this mode.
                if (searchPattern == null || searchPattern.trim().length() <= 0) {

                    throw new NotifyFault(new MXApplicationException("informer",
                            "missingProperty", new String[]{ldapProperties.getLookupSearchPattern().getProperty()}));
                }

                // The user name is passed as a filter argument for the {0} placeholder, so JNDI
                // encodes it rather than splicing it into the filter text.
                res = ctx.search(searchPath, searchPattern, new Object[]{userName}, sc);

                if (res.hasMoreElements()) {

                    SearchResult searchRes = res.next();

                    // Reuses the lookup environment but swaps in the found entry's full DN and the
                    // user's password, with the same empty-password substitution as direct bind.
                    env.put(Context.SECURITY_PRINCIPAL, searchRes.getNameInNamespace());
                    env.put(Context.SECURITY_CREDENTIALS, password == null || password.trim().trim().length() <= 0 ? "incorrect_password" : password);

                    DirContext bindCtx = null;

                    try {
                        // Success is again a bind that does not throw. The user context is closed
                        // right away, and close errors are ignored.
                        bindCtx = new InitialDirContext(env);
                        return true;
                    } finally {
                        if (bindCtx != null) {
                            try {
                                bindCtx.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                } else {
                    // No entry matched the pattern, so the attempt is logged and falls through to
                    // return false.
                    if (logger.isInfoEnabled()) {
                        logger.info("Unable to find user " + userName + " on " + providerURL);
                    }
                }
            }
            return false;
        } catch (NamingException e) {
            // Bind and search failures are logged at info with the user, message and URL, and the
            // full exception is logged only at debug. The method then returns false.
            if( logger.isInfoEnabled() ){
                logger.info(String.format("User: %s; Message: %s; Server: %s", userName,e.getMessage(),providerURL));
            }
            if( logger.isDebugEnabled() ) {
                logger.debug(e);
            }
        } finally {
            // The search results and the direct or lookup context are always closed, and close errors are ignored.
            if (res != null) {
                try {
                    res.close();
                } catch (NamingException e) {
                }
            }
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                }
            }
        }
        return false;
    }

    /**
     * Reads the server count. A missing property means 1, and a non-numeric value logs a warning
     * and means 1. A value below 1, such as 0 or -2, is also reset to 1 with a warning.
     */
    private int determineServers(MaxPropCache maximoProperties) {
        String ldapServers = maximoProperties.getProperty(LDAP_SERVERS, false);

        int servers;
        if (ldapServers == null){
            servers = 1;
        } else {
            try {
                servers = Integer.parseInt(ldapServers);
            } catch (NumberFormatException e) {
                logger.warn("Invalid value " + ldapServers + " for " + LDAP_SERVERS + ".  Defaulting value to 1.");
                servers = 1;
            }
        }

        if (servers < 1) {

            logger.warn("Values below 1 for " + LDAP_SERVERS + " are invalid.  Resetting value to 1.");
            servers = 1;
        }
        return servers;
    }

    /**
     * Returns the message from the most recent server attempt.
     */
    @Override
    public String getErrorMessage() {
        return msg;
    }

}
