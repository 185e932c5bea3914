/* Stand-in for the host's psdi.server.MXServerInfo: whether the server of this JVM has started its services. */
package psdi.server;

public class MXServerInfo {
    private static final MXServerInfo INSTANCE = new MXServerInfo();

    public static MXServerInfo getMXServerInfo() {
        return INSTANCE;
    }

    /** True while a server of this JVM has started its services and has not been shut down. */
    public boolean isRunning() {
        return MXServer.isRunning();
    }
}
