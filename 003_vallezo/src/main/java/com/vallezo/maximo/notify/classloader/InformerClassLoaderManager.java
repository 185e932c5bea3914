/*
 * Maximo cache entry that builds a class loader from the active jar records in ISNOTIFYJARS. In
 * sequence order, each jar's DATA bytes are written to a temporary file and its class names are
 * collected. A single URLClassLoader over those files, whose parent is this class's loader, then
 * replaces the previous loader and name list. Both fields are read and swapped under
 * ChangeableClassAccessor.CLASS_LOADER_LOCK. reload() rebuilds the loader when the table is
 * defined, then invalidates job and filter configuration and clears serializer contexts, so those
 * parts pick up the new classes.
 */
package com.vallezo.maximo.notify.classloader;

import com.vallezo.maximo.notify.filter.FilterConfig;
import com.vallezo.maximo.notify.queue.catalog.JobConfig;
import com.vallezo.maximo.notify.util.InformerCommandSerializer;
import com.vallezo.maximo.notify.util.NotifyConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import psdi.mbo.MaximoCache;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;

class InformerClassLoaderManager implements MaximoCache {

    private static final MXLogger LOGGER = NotifyConstants.INFORMER_CLASSES_LOGGER;
    /**
     * Volatile and guarded by the shared lock; replaced as a whole on each build, never changed in
     * place.
     */
    private volatile ClassLoader loader;
    private volatile List<String> classNames;
    private static final String CLASS_EXTENSION = ".class";

    ClassLoader getLoader() {
        synchronized (ChangeableClassAccessor.CLASS_LOADER_LOCK) {
            return loader;
        }
    }

    public List<String> getClassNames() {
        synchronized (ChangeableClassAccessor.CLASS_LOADER_LOCK) {
            return classNames;
        }
    }

    /**
     * A jar that fails with an IOException is logged and skipped while the others still load. A
     * RemoteException becomes an MXSystemException before the fields are touched, so the previous
     * loader stays in place.
     */
    private void createNewClassLoader() throws MXException {
        List<URL> jarFiles = new ArrayList<URL>();
        List<String> classNames = new ArrayList<String>();

        try {
            MXServer mxServer = MXServer.getMXServer();
            MboSetRemote jarSet = mxServer.getMboSet("ISNOTIFYJARS", mxServer.getSystemUserInfo());
            try {
                jarSet.setWhere("active = :yes");
                // Sequence order sets the URL order in the loader, so for a class found in two
                // jars, the earlier jar's copy is loaded.
                jarSet.setOrderBy("sequence");
                // The set is walked forward only once, so its records need not be kept.
                jarSet.setFlag( MboConstants.DISCARDABLE, true);

                for (MboRemote jarMbo = jarSet.moveFirst(); jarMbo != null; jarMbo = jarSet.moveNext()) {
                    try {
                        URL jarFile = extractJar(jarMbo);
                        jarFiles.add(jarFile);
                        classNames.addAll(extractClassNames(jarFile));
                    } catch (IOException e) {
                        LOGGER.warn("Problem encountered adding " + jarMbo.getString("NAME") + " to the classpath.", e);
                    }
                }
            } finally {
                // Cleanup errors are logged and not thrown, so they cannot hide the result of the
                // loop.
                try {
                    jarSet.cleanup();
                    jarSet.clear();
                } catch (Exception e ) {
                    LOGGER.error("Failed to clean up ISNOTIFYCLASSES MboSet", e);
                }
            }
        } catch (RemoteException re)
        {
            throw new MXSystemException("system", "major", re);
        }

        synchronized (ChangeableClassAccessor.CLASS_LOADER_LOCK) {
            // Built only after every jar has been read, and published together with its name list.
            loader = new URLClassLoader( jarFiles.toArray( new URL[0] ), getClass().getClassLoader() );
            this.classNames = classNames;
        }
    }

    private URL extractJar(MboRemote jarMbo) throws IOException, MXException {
        // Each jar goes into its own temporary file, which is deleted when the JVM exits.
        File f = File.createTempFile("informer-", ".jar");
        f.deleteOnExit();

        try (
            BufferedOutputStream fos = new BufferedOutputStream( new FileOutputStream(f));
        ) {
            fos.write(jarMbo.getBytes("DATA"));
        }

        return f.toURI().toURL();
    }


    /**
     * Turns each non-directory entry ending in .class into a dotted name: com/x/Foo.class becomes
     * com.x.Foo, and a nested class keeps its $ form, as in com.x.Foo$Bar.
     */
    private List<String> extractClassNames( URL jarFile ) throws IOException {
        List<String> rc = new ArrayList<String>();
        try (
                JarInputStream jis = new JarInputStream(new BufferedInputStream( jarFile.openStream() ));
        ) {
            JarEntry jarEntry;

            for ( jarEntry = jis.getNextJarEntry(); jarEntry != null; jarEntry = jis.getNextJarEntry() ) {
                if (!jarEntry.isDirectory()) {
                    if ( jarEntry.getName().endsWith( CLASS_EXTENSION ) ) {
                        String name = jarEntry.getName();
                        String className = name.substring( 0, name.length() - CLASS_EXTENSION.length() ).replace( '/', '.' );
                        rc.add( className );
                    }
                }
            }
        }
        return rc;
    }


    @Override
    public void init() throws MXException {
        createNewClassLoader();
    }

    @Override
    public void reload() throws MXException {
        try
        {
            // Skip loading jars when the ISNOTIFYJARS table is not defined
            if (MXServer.getMXServer().getMaximoDD().getMboSetInfo("ISNOTIFYJARS") != null)
                createNewClassLoader();
            // Run after the rebuild, so the next lookups load classes through the new loader.
            JobConfig.getInstance().invalidate();
            FilterConfig.getInstance().invalidate();
            InformerCommandSerializer.getInstance().clearContexts();
        } catch (RemoteException e)
        {
            throw new MXApplicationException("system", "remoteexception", e);
        }
    }

    @Override
    public void reload(String ignored) throws MXException {
        // The argument is not used; any partial reload rebuilds everything.
        reload();
    }

    @Override
    public String getName() {
        // Also the key under which the service registers and fetches this cache.
        return InformerClassesService.SERVICE_CLASSES_NAME;
    }
}
