/*
 * Stand-in for the host's event topic tree (MXServer.getEventTopicTree()): listeners registered by topic,
 * e.g. "maximo.asset.delete" or "maximo.asset.*". The save transaction of the Mbo framework asks it for the
 * listeners of "maximo.<object>.<add|update|delete>". Not rebuilt: the host's cross-server event delivery.
 */
package psdi.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import psdi.server.event.EventListener;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class EventTopicTree {
    private final Map<Integer, Object[]> registrations = new LinkedHashMap<>();
    private int lastId;

    /** Registers the listener for the topic and returns the id that unregister takes. */
    public synchronized int register(String topic, EventListener l) {
        registrations.put(++lastId, new Object[]{topic.toLowerCase(), l});
        return lastId;
    }

    public synchronized void unregister(String topic, int id) throws MXException {
        Object[] r = registrations.get(id);
        if (r == null || !r[0].equals(topic.toLowerCase())) {
            throw new MXApplicationException("system", "nolistener", new Object[]{topic, id});
        }
        registrations.remove(id);
    }

    /** The listeners for an event: topic equal to the event name, "<prefix>.*" over it, or a parent topic of it. */
    public synchronized List<EventListener> getListeners(String eventName) {
        String e = eventName.toLowerCase();
        List<EventListener> out = new ArrayList<>();
        for (Object[] r : registrations.values()) {
            String t = (String) r[0];
            String prefix = t.endsWith(".*") ? t.substring(0, t.length() - 1) : t + ".";
            if (t.equals(e) || e.startsWith(prefix)) out.add((EventListener) r[1]);
        }
        return out;
    }
}
