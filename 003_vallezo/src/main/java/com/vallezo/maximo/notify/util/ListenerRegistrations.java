package com.vallezo.maximo.notify.util;

import java.util.ArrayList;
import java.util.Collection;

import psdi.server.event.EventListener;
import psdi.util.MXException;

/**
 * A collection of Maximo EventListeners that can be registered and unregistered, together.
 *
 * For example in a service startup scenario:
 *
 * <pre>
 * <code>
 *    MyMaximoEventListener listener1 = new MyMaximoEventListener();
 *    MyMaximoEventListener listener2 = new MyMaximoEventListener();
 *
 *    ListenerRegistrations registrations = new ListenerRegistrations();
 *    registrations.add(listener1, "TOPIC1");
 *    registrations.add(listener2, "TOPIC1", "TOPIC2", "TOPIC3");
 *    registrations.registerAll();
 * </code>
 * </pre>
 *
 * And in a service shutdown scenario
 *
 * <pre>
 * <code>
 *    // unregister all listeners
 *    registrations.unregisterAll();
 * </code>
 * </pre>
 *
 */
public class ListenerRegistrations {

    /**
     * Holds entries both registered and not. registerAll skips registered ones, and unregisterAll
     * skips the others.
     */
    private Collection<ListenerRegisterable> registrations = new ArrayList();

    /**
     * Registers immediately, so a later registerAll skips this entry. Later rollbacks and
     * unregisterAll include it.
     */
    public ListenerRegisterable register(final EventListener listener, final String topic) throws MXException {
        // Register first, so a failed registration does not sit in our list
        final ListenerRegisterable lr = new ListenerRegisterable(listener, topic);
        lr.register();
        registrations.add(lr);
        return lr;
    }

    /**
     * Adds the listener for each of the given topics, without registering it.
     */
    public ListenerRegistrations add(final EventListener listener, final String... topics) {
        // One entry per topic, all sharing the listener. No topics adds nothing.
        for (String t : topics) {
            registrations.add(new ListenerRegisterable(listener, t));
        }
        return this;
    }

    /**
     * Register all listeners.
     *
     * @return self
     * @throws MXException if one of the registrations fail, auto-unregisters the ones that succeeded.
     */
    public ListenerRegistrations registerAll() throws MXException {
        try {
            for (ListenerRegisterable lr : registrations) {
                // Already registered entries are skipped, so calling registerAll again does not
                // register them twice.
                if (!lr.isRegistered()) {
                    lr.register();
                }
            }
            return this;
        } catch (MXException e) {
            // Unregisters every registered entry, including ones registered earlier through
            // register. Entries stay in the list, so registerAll can be tried again.
            unregisterAll();
            throw e;
        } catch (RuntimeException e) {
            unregisterAll();
            throw e;
        }
    }

    public ListenerRegistrations unregisterAll() {
        for (ListenerRegisterable lr : registrations) {
            if (lr.isRegistered()) {
                try {
                    lr.unregister();
                } catch (MXException e) {
                    // A failure is logged and the loop continues, so one failure does not leave
                    // the rest registered. The failed entry still reports registered.
                    NotifyConstants.INFORMER_LOGGER.error(String.format("Failed to unregister listener (%s)", lr), e);
                }
            }
        }
        return this;
    }

}
