/*
 * Marshals and unmarshals command objects with JAXB contexts cached per command class name, each
 * tagged with the UPDATED date of the command's MBO. When that date differs from the cached one,
 * the context is rebuilt. Both serialize and deserialize take the contexts lock only to find or
 * replace the PrivateContext, then work outside it. deserialize also borrows an Unmarshaller from
 * a queue keyed by that PrivateContext instance and returns it afterwards, so a rebuilt context
 * starts with an empty pool. The caller's policy drives marshalling, while deserialization always
 * uses UNMARSHAL_BASIC_STREAM from InformerObjectSerializer.
 */
package com.vallezo.maximo.notify.util;

import com.vallezo.maximo.notify.NotifyCommandRemote;
import com.vallezo.maximo.notify.commands.Command;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLStreamException;

import psdi.util.MXException;

/**
 * Provides a thread-safe marshaller for Notify Command instances.
 * A JAXB context is kept per command class and is recreated whenever the UPDATED date
 * of the NOTIFYCOMMAND MBO changes.
 */
public class InformerCommandSerializer {
    private static InformerCommandSerializer singleton;

    //Unmarshaller pools must be accessed with this WeakHashMap as a synchronized lock
    //this allows unmarshallers to be kept per-command per-version, allowing a shared pool, while keeping version specificity
    //once a PrivateContext is replaced and no longer referenced, its pool can be GCed along with its JAXBContext
    protected final WeakHashMap<PrivateContext, ConcurrentLinkedQueue<Unmarshaller>> unmarshallerPools = new WeakHashMap<PrivateContext, ConcurrentLinkedQueue<Unmarshaller>>();
    /**
     * Keyed by fully qualified command class name; it holds at most one PrivateContext per name,
     * and a newer version replaces the older one.
     */
    final HashMap<String, PrivateContext> contexts = new HashMap<String, PrivateContext>();

    private InformerCommandSerializer() {}

    public static InformerCommandSerializer getInstance() {
        if(singleton == null) singleton = new InformerCommandSerializer();
        return singleton;
    }

    @SuppressWarnings("unchecked")
    public <OutType> OutType serialize(NotifyCommandRemote cmdMbo, Command cmdObj, InformerObjectSerializer.MarshallingPolicy<OutType> policy) throws JAXBException, RemoteException, MXException {
        final Class<? extends Command> cmdClass = cmdObj.getClass();
        final String cmdClassName = cmdClass.getName();
        final Date cmdVersion = cmdMbo.getDate("UPDATED");
        PrivateContext ctxPojo;
        synchronized(contexts) {
            ctxPojo = contexts.get(cmdClassName);
            // A stored context whose version date differs from the MBO's current UPDATED value is
            // discarded. A context built at one UPDATED date is therefore rebuilt once the record
            // shows a different date.
            if(ctxPojo != null && !ctxPojo.version.equals(cmdVersion)) {
                ctxPojo = null;
            }

            if(ctxPojo == null) {
                ctxPojo = new PrivateContext(cmdClass, cmdClassName, cmdVersion);
                contexts.put(cmdClassName, ctxPojo);
            }
        }

        // A new Marshaller is created on each call and not pooled, so configuration applied by one
        // caller's policy does not carry over to another caller.
        final Marshaller m = ctxPojo.jaxbContext.createMarshaller();
        policy.configureMarshaller(m);
        return policy.useMarshaller(m, cmdObj);
    }

    @SuppressWarnings("unchecked")
    public Command deserialize(NotifyCommandRemote cmdMbo, InputStream xml) throws RemoteException, MXException, JAXBException, XMLStreamException {
        // The class comes from the command instance the MBO produces, not from the XML, so the
        // stream is bound against that class's context.
        final Command cmdInstance = cmdMbo.getCommand();
        final Class<? extends Command> cmdClass = cmdInstance.getClass();
        final String cmdClassName = cmdClass.getName();
        final Date cmdVersion = cmdMbo.getDate("UPDATED");
        PrivateContext ctxPojo;
        synchronized(contexts) {
            ctxPojo = contexts.get(cmdClassName);
            if(ctxPojo != null && !ctxPojo.version.equals(cmdVersion)) {
                ctxPojo = null;
            }

            if(ctxPojo == null) {
                ctxPojo = new PrivateContext(cmdClass, cmdClassName, cmdVersion);
                contexts.put(cmdClassName, ctxPojo);
            }
        }

        Unmarshaller um = null;
        ConcurrentLinkedQueue<Unmarshaller> poolForClass;
        // Keying by the PrivateContext object rather than by class name keeps unmarshallers built
        // from an outdated JAXBContext out of the pool for the rebuilt one.
        synchronized(unmarshallerPools) {
            if(unmarshallerPools.containsKey(ctxPojo)) {
                poolForClass = unmarshallerPools.get(ctxPojo);
                um = poolForClass.poll();
            } else {
                poolForClass = new ConcurrentLinkedQueue<Unmarshaller>();
                unmarshallerPools.put(ctxPojo, poolForClass);
            }
        }

        if(um == null) {
            um = ctxPojo.jaxbContext.createUnmarshaller();
            InformerObjectSerializer.UNMARSHAL_BASIC_STREAM.configureUnmarshaller(um);
        }

        final Command result = (Command)InformerObjectSerializer.UNMARSHAL_BASIC_STREAM.useUnmarshaller(um, xml);
        // The unmarshaller goes back into the pool only after useUnmarshaller returns without
        // throwing.
        poolForClass.offer(um);
        return result;
    }

    /**
     * After clearing, every later call builds new contexts; pools keyed by the dropped contexts
     * stay in the weak map until those keys are no longer referenced.
     */
    public void clearContexts() {
        synchronized(this.contexts) {
            this.contexts.clear();
        }
    }

    static class PrivateContext {
        JAXBContext jaxbContext;
        String className;
        Date version;

        public PrivateContext(Class c, String className, Date version) throws JAXBException {
            this.jaxbContext =  JAXBContext.newInstance(c);
            this.className = className;
            this.version = version;
        }
    }
}
