/* Stand-in for the host's psdi.server.event.EventListener: told of maximo.<object>.<add|update|delete> during a save. */
package psdi.server.event;

import psdi.util.MXException;

public interface EventListener {
    boolean eventValidate(EventMessage em) throws MXException;
    void preSaveEventAction(EventMessage em) throws MXException;
    void eventAction(EventMessage em) throws MXException;
    void postCommitEventAction(EventMessage em) throws MXException;
}
