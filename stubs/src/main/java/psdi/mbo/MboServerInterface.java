/* Stand-in for the host's psdi.mbo.MboServerInterface: the server a set is built with (MXServer implements it). */
package psdi.mbo;

public interface MboServerInterface {
}
