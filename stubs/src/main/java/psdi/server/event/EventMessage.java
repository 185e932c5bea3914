/* Stand-in for the host's psdi.server.event.EventMessage: the topic of an event and the record it is about. */
package psdi.server.event;

public class EventMessage {
    private final String eventName;
    private final Object eventObject;

    public EventMessage(String eventName, Object eventObject) {
        this.eventName = eventName;
        this.eventObject = eventObject;
    }

    public String getEventName() { return eventName; }
    public Object getEventObject() { return eventObject; }
}
