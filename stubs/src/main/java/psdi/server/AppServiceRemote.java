/* Stand-in for the host's psdi.server.AppServiceRemote. */
package psdi.server;

public interface AppServiceRemote extends java.rmi.Remote {
}
