/* Stand-in for the host's psdi.mbo.MaximoCache: a named cache that MXServer holds and reloads. */
package psdi.mbo;

import psdi.util.MXException;

public interface MaximoCache {
    String getName();
    void init() throws MXException;
    void reload() throws MXException;
    void reload(String key) throws MXException;
}
