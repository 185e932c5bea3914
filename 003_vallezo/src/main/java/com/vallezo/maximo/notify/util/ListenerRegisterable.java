/*
 * Pairs one EventListener with one topic and keeps the registration id that MXServer's event topic
 * tree returns. A regId of -1 means not registered: register stores the new id, and unregister
 * hands it back and resets the value to -1.
 */
package com.vallezo.maximo.notify.util;

import psdi.server.MXServer;
import psdi.server.event.EventListener;
import psdi.util.MXException;

/**
 * A Maximo EventListener that can be registered and unregistered.
 */
public class ListenerRegisterable {

    public final String topic;
    public final EventListener listener;
    /**
     * Calling register twice overwrites this field, so only the id from the second call is kept.
     */
    private int regId = -1;

    public ListenerRegisterable(final EventListener listener, final String topic) {
        this.topic = topic;
        this.listener = listener;
    }

    public boolean isRegistered() {
        return regId > -1;
    }

    public ListenerRegisterable register() throws MXException {
        regId = MXServer.getEventTopicTree().register(topic, listener);
        return this;
    }

    public ListenerRegisterable unregister() throws MXException {
        MXServer.getEventTopicTree().unregister(topic, regId);
        // The id is reset only after unregister returns, so if that call throws, the object still
        // reports itself as registered.
        regId = -1;
        return this;
    }

    @Override
    public String toString() {

        if (regId > -1) {
            return String.format("Registered Maximo EventListener, registration ID %d, for a listener (%s) on topic (%s)",
                    regId, listener, topic);
        } else {
            return String.format("Unregistered Maximo EventListener for a listener (%s) on topic (%s)",
                    listener, topic);
        }
    }

}
