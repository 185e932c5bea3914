/* Stand-in for the host's psdi.security.ConnectionKey: names whose JDBC connection DBManager hands out. */
package psdi.security;

public class ConnectionKey {
    private final UserInfo userInfo;

    public ConnectionKey(UserInfo ui) { this.userInfo = ui; }

    public UserInfo getUserInfo() { return userInfo; }
}
