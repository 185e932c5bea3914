/*
 * Serializes and deserializes objects with one JAXBContext built from a colon-joined list of
 * packages, and hands objects from other packages to NotifyXMLUtils.serializeCustom. Policy
 * objects decide the behaviour: a policy configures a marshaller or unmarshaller, then runs it
 * against the output or input type it is parameterised with. Unmarshallers are pooled in queues
 * keyed by policy, and policies that change no configuration share the UNMARSHAL_BASIC pool. Input
 * is parsed through a per-thread XMLInputFactory with external entities and DTD support turned
 * off.
 */
package com.vallezo.maximo.notify.util;

import com.vallezo.maximo.notify.xml.NotifyXMLUtils;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import psdi.util.logging.MXLogger;

/**
 * Manages a unified JAXBContext for Informer objects. This context can be used by object classes
 * within the packages listed in {@link #packages}; objects of other packages are serialized
 * with an ad-hoc marshaller.
 */
public class InformerObjectSerializer {
    /**
     * Package names to be managed by the unified JAXB context.
     */
    public static final String[] packages;
    /**
     * serialize matches an object's package name exactly against this set, so a subpackage that is
     * not listed does not match.
     */
    public static final Set<String> packageSet;

    public static final MarshallingPolicy<String> MARSHAL_BASIC;
    public static final MarshallingPolicy<String> MARSHAL_PPRINT;
    @Deprecated
    public static final MarshallingPolicy<String> MARSHAL_PPRINT_STRIPCONTROL;

    public static final UnmarshallingPolicy<Reader> UNMARSHAL_BASIC;
    public static final UnmarshallingPolicy<InputStream> UNMARSHAL_BASIC_STREAM;

    private static final Pattern sControlCharRegex;

    public final static MXLogger INFORMER_LOGGER;

    static {
        // These names are joined into a JAXB context path, so each listed package must carry an
        // ObjectFactory or jaxb.index for JAXBContext.newInstance to accept it.
        packages = new String[]{
                //primary ns
                "com.vallezo.maximo.notify",
                "com.vallezo.maximo.notify.commands",
                "com.vallezo.maximo.notify.util",
                "com.vallezo.maximo.notify.xml",
                "com.vallezo.maximo.notify.xml.export"
        };

        packageSet = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(packages)));

        MARSHAL_BASIC = new MarshalPolicyBasic();
        MARSHAL_PPRINT = new MarshalPolicyPPrint();
        // The deprecated alias points at the same instance as MARSHAL_PPRINT.
        MARSHAL_PPRINT_STRIPCONTROL = MARSHAL_PPRINT;

        UNMARSHAL_BASIC = new UnmarshalPolicyBasicReader();
        UNMARSHAL_BASIC_STREAM = new UnmarshalPolicyBasicStream();

        sControlCharRegex = Pattern.compile("");
        INFORMER_LOGGER = NotifyConstants.INFORMER_LOGGER;
    }

    /**
     * Shared across all instances; it is set by the static initializer and by any later rebuild in
     * getInformerContext.
     */
    private static JAXBContext informerContext;

    private static InformerObjectSerializer singleton;

    //Unmarshaller pools must be accessed with this WeakHashMap as a synchronized lock
    //this allows unmarshallers to be kept per-policy, while allowing unused unmarshaller pools to be GCed
    protected final WeakHashMap<UnmarshallingPolicy, ConcurrentLinkedQueue<Unmarshaller>> unmarshallerPools =  new WeakHashMap<UnmarshallingPolicy, ConcurrentLinkedQueue<Unmarshaller>>();

    static {
        // A failure here is only logged and leaves informerContext null; getInformerContext
        // retries the build on its next call and passes the exception to its caller.
        try {
            informerContext = initJAXBContext();
        } catch(JAXBException e) {
            NotifyConstants.INFORMER_LOGGER.fatal("JAXB Context could be created", e);
        }
    }

    private static JAXBContext initJAXBContext() throws JAXBException {
        return initJAXBContext(packages);
    }

    /**
     * Joins the names with ':' as JAXB's context path separator, so {"a.b", "a.c"} gives
     * "a.b:a.c". The result is stored in the static informerContext as well as returned.
     */
    private static JAXBContext initJAXBContext(String[] packages) throws JAXBException {
        final StringBuilder sb = new StringBuilder();
        for(int i = 0; i < packages.length; i++) {
            if(i > 0) sb.append(":");
            sb.append(packages[i]);
        }

        final String pkgString = sb.toString();
        informerContext = JAXBContext.newInstance(pkgString);
        return informerContext;
    }

    /**
     * Created lazily on first call and reused afterwards; the unmarshaller pools and the
     * per-thread factories live on this instance.
     */
    public static InformerObjectSerializer getInstance() {
        if(singleton == null) {
            singleton = new InformerObjectSerializer();
        }
        return singleton;
    }

    public JAXBContext getInformerContext() throws JAXBException {
        // A retry happens only while the context is still null; once it is set, every call returns
        // the same context.
        if(informerContext == null) {
            initJAXBContext();
        }

        return informerContext;
    }

    /**
     * Managed XMLInputFactory, kept as one instance per thread.
     */
    private final ThreadLocal<XMLInputFactory> inputFactoryThreadlocal = new ThreadLocal<XMLInputFactory>() {
        /**
         * Creates one instance of XMLInputFactory per thread in which it is called,
         * initializing it to not handle external entities and DTD references
         */
        @Override
        protected XMLInputFactory initialValue() {
            XMLInputFactory xif;

            // newFactory is tried first; a NoSuchMethodError from a runtime lacking that method
            // falls back to newInstance.
            try {
                xif = XMLInputFactory.newFactory();
            } catch(NoSuchMethodError msme) {
                InformerObjectSerializer.INFORMER_LOGGER.debug("XMLInputFactory#newFactory did not work. This can be an issue when using older versions of WebSphere using an IBM JDK, which omitted this newer method signature. Attempting to use the older method signature instead.");
                xif = XMLInputFactory.newInstance();
            }

            // With external entities and DTDs turned off, a parsed document cannot pull in outside
            // resources through entity declarations.
            xif.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
            xif.setProperty("javax.xml.stream.supportDTD", false);
            return xif;
        }
    };

    public XMLInputFactory getXMLInputFactory() {
        return this.inputFactoryThreadlocal.get();
    }

    public String serialize(Object object) throws JAXBException {
        return serialize(object, MARSHAL_BASIC);
    }

    /**
     * Serializes an object. It uses a marshaller created from the shared context managed by this class
     *
     * @throws JAXBException
     */
    public <OutType> OutType serialize(Object object, MarshallingPolicy<OutType> policy) throws JAXBException {
        // Only an exact package match uses the shared context: an object in
        // com.vallezo.maximo.notify.xml.export matches, but one in an unlisted subpackage of it
        // takes the ad-hoc path.
        final String name = object.getClass().getPackage().getName();
        if(packageSet.contains(name)) {
            // Marshallers are not pooled; each call creates one from the shared context and lets
            // the policy configure it before use.
            final Marshaller m = getInformerContext().createMarshaller();
            policy.configureMarshaller(m);
            return policy.useMarshaller(m, object);
        } else {
            NotifyConstants.INFORMER_LOGGER.warn(String.format("%1$s was passed to the InformerObjectSerializer, but its package, %2$s," +
                    "is not managed by Informer's unified (de)serialization manager. An ad-hoc marshaller " +
                    "will be created and the request served, but this in the unexpected generation of additional class loaders, " +
                    "decreasing performance and impacting global GC times.",
                    object.getClass().getName(),
                    object.getClass().getPackage().getName())
            );

            return NotifyXMLUtils.serializeCustom(object, policy);
        }
    }

    public Object deserialize(InputStream inputStream) throws JAXBException, XMLStreamException {
        return deserialize(inputStream, UNMARSHAL_BASIC_STREAM);
    }

    public Object deserialize(Reader reader) throws JAXBException, XMLStreamException {
        return deserialize(reader, UNMARSHAL_BASIC);
    }

    public Object deserialize(String xml) throws JAXBException, XMLStreamException {
        return deserialize(new StringReader(xml));
    }

    public <InType, InParam extends InType> Object deserialize(InParam message, UnmarshallingPolicy<InType> policy) throws JAXBException, XMLStreamException {
        Unmarshaller um = null;
        ConcurrentLinkedQueue<Unmarshaller> poolForPolicy;

        //policies that don't modify configuration share the basic pool
        final UnmarshallingPolicy key = policy.modifiesConfiguration() ? policy : UNMARSHAL_BASIC;
        // UNMARSHAL_BASIC and UNMARSHAL_BASIC_STREAM both report false, so they draw from one
        // queue. A policy that does configure is its own key, which keeps its configured
        // unmarshallers out of the shared queue.
        synchronized(unmarshallerPools) {
            if(unmarshallerPools.containsKey(key)) {
                poolForPolicy = unmarshallerPools.get(key);
                um = poolForPolicy.poll();
            } else {
                poolForPolicy = new ConcurrentLinkedQueue<Unmarshaller>();
                unmarshallerPools.put(key, poolForPolicy);
            }
        }

        // poll returns null for an empty or new pool, and only then is an unmarshaller built. It
        // is configured only when the policy modifies configuration, and pooled ones already carry
        // that configuration.
        if(um == null) {
            um = getInformerContext().createUnmarshaller();
            if(policy.modifiesConfiguration()) {
                policy.configureUnmarshaller(um);
            }
        }

        final Object result = policy.useUnmarshaller(um, message);
        // The unmarshaller is returned to its queue only after useUnmarshaller completes without
        // throwing.
        poolForPolicy.offer(um);
        return result;
    }

    /**
     * serialize calls configureMarshaller before useMarshaller on every call;
     * modifiesConfiguration is not consulted on the marshalling side.
     */
    public static interface MarshallingPolicy<OutType> {
        public OutType useMarshaller(Marshaller m, Object object) throws JAXBException;

        public boolean modifiesConfiguration();

        public void configureMarshaller(Marshaller m) throws PropertyException;
    }

    /**
     * modifiesConfiguration decides both the pool key and whether configureUnmarshaller runs at
     * all, so a policy returning false never has configureUnmarshaller called.
     */
    public static interface UnmarshallingPolicy<InType> {
        public Object useUnmarshaller(Unmarshaller um, InType message) throws JAXBException, XMLStreamException;

        public boolean modifiesConfiguration();

        public void configureUnmarshaller(Unmarshaller um) throws PropertyException;
    }

    /**
     * Writes the object to a String with the marshaller's default settings, then applies the
     * sControlCharRegex replacement to the text.
     */
    private static class MarshalPolicyBasic implements MarshallingPolicy<String> {
        public String useMarshaller(Marshaller marshaller, Object object) throws JAXBException {
            final StringWriter writer = new StringWriter();
            marshaller.marshal(object, writer);
            return InformerObjectSerializer.sControlCharRegex.matcher(writer.toString()).replaceAll("");
        }

        public boolean modifiesConfiguration() {
            return false;
        }

        public void configureMarshaller(Marshaller marshaller) throws PropertyException {
            //nop
        }
    }

    /**
     * Takes the same output path as the basic policy, but sets JAXB_FORMATTED_OUTPUT first and
     * reports modifiesConfiguration as true.
     */
    private static class MarshalPolicyPPrint implements MarshallingPolicy<String> {
        public String useMarshaller(Marshaller marshaller, Object object) throws JAXBException {
            final StringWriter writer = new StringWriter();
            marshaller.marshal(object, writer);
            String resp = writer.toString();
            resp = InformerObjectSerializer.sControlCharRegex.matcher(resp).replaceAll("");
            return resp;
        }

        public boolean modifiesConfiguration() {
            return true;
        }

        public void configureMarshaller(Marshaller marshaller) throws PropertyException {
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        }
    }

    private static class UnmarshalPolicyBasicReader implements UnmarshallingPolicy<Reader> {
        public Object useUnmarshaller(Unmarshaller unmarshaller, Reader message) throws JAXBException, XMLStreamException {
            // The stream reader comes from the calling thread's factory on the singleton, so
            // parsing uses the entity and DTD settings from initialValue.
            final XMLStreamReader xsr = ((InformerObjectSerializer) InformerObjectSerializer.getInstance()).getXMLInputFactory().createXMLStreamReader(message);
            return unmarshaller.unmarshal(xsr);
        }

        public boolean modifiesConfiguration() {
            return false;
        }

        public void configureUnmarshaller(Unmarshaller unmarshaller) throws PropertyException {
            //nop
        }
    }

    private static class UnmarshalPolicyBasicStream implements UnmarshallingPolicy<InputStream> {
        public Object useUnmarshaller(Unmarshaller unmarshaller, InputStream message) throws JAXBException, XMLStreamException {
            // Takes the same path as the Reader policy, but the factory reads raw bytes, leaving
            // encoding detection to the XML parser.
            final XMLStreamReader xsr = ((InformerObjectSerializer) InformerObjectSerializer.getInstance()).getXMLInputFactory().createXMLStreamReader(message);
            return unmarshaller.unmarshal(xsr);
        }

        public boolean modifiesConfiguration() {
            return false;
        }

        public void configureUnmarshaller(Unmarshaller unmarshaller) throws PropertyException {
            //nop
        }
    }
}
