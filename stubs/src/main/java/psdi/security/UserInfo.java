/* Stand-in for the host's psdi.security.UserInfo: who a session or a set acts for, read from maxuser and person. */
package psdi.security;

import java.io.Serializable;

public class UserInfo implements Serializable {
    private String userName;
    private String loginID;
    private String personId;
    private String displayName;
    private String langCode;
    private String defaultLang;
    private boolean interactive;
    private boolean localSession;
    private final ConnectionKey connectionKey = new ConnectionKey(this);

    public UserInfo(String userName, String loginID, String personId, String displayName, String langCode) {
        this.userName = userName;
        this.loginID = loginID;
        this.personId = personId;
        this.displayName = displayName;
        this.langCode = langCode;
        this.defaultLang = langCode;
    }

    public String getUserName() { return userName; }
    public String getLoginID() { return loginID; }
    public String getLoginUserName() { return loginID; }
    public String getPersonId() { return personId; }
    public String getDisplayName() { return displayName; }
    public String getLangCode() { return langCode; }
    public void setLangCode(String l) { langCode = l; }
    public String getDefaultLang() { return defaultLang; }
    public boolean isInteractive() { return interactive; }
    public void setInteractive(boolean b) { interactive = b; }
    public boolean isLocalSession() { return localSession; }
    public void setLocalSession(boolean b) { localSession = b; }
    public ConnectionKey getConnectionKey() { return connectionKey; }

    @Override
    public String toString() { return userName; }
}
