/*
 * Maximo application service that sets up the Informer class loader at startup. init creates the
 * loader cache, registers it under NOTIFYCLASSES and builds it. It then subscribes a listener to
 * maximo.isnotifyjars.* events and tells StartupMonitor the class loader is ready. A failure is
 * logged as fatal and rethrown unchecked. getClassLoader reads the current loader from the cache,
 * and reloadClasses asks the server to reload that cache.
 */
package com.vallezo.maximo.notify.classloader;

import com.vallezo.maximo.notify.StartupMonitor;
import com.vallezo.maximo.notify.util.NotifyConstants;

import java.rmi.RemoteException;

import psdi.server.AppService;
import psdi.server.AppServiceRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * Maintains the state of the reloadable JAR file that contains the classes that
 * can be configured to extend the Informer application.
 *
 */
public class InformerClassesService extends AppService implements AppServiceRemote {
    public static final String SERVICE_CLASSES_NAME = "NOTIFYCLASSES";
    private static final MXLogger LOGGER = NotifyConstants.INFORMER_CLASSES_LOGGER;

    public InformerClassesService(MXServer mxServer) throws RemoteException {
        super(mxServer);
    }

    @Override
    public void init() {
        super.init();
        try {
            initializeClassLoaderManager();
            LOGGER.info(String.format("Initialization of Service %s completed successfully", getName()));
        } catch (MXException e) {
            LOGGER.fatal(String.format("Initialization of Service %s did not complete successfully", getName()), e);
            throw new RuntimeException(e);
        }
    }

    protected void initializeClassLoaderManager() throws MXException {
        InformerClassLoaderManager classCache = new InformerClassLoaderManager();

        // Registered under the same name that getClassLoader and reloadClasses use to find it.
        getMXServer().addToMaximoCache(classCache.getName(), classCache);
        classCache.init();

        MXServer.getEventTopicTree().register("maximo.isnotifyjars.*", new InformerClassesUpdateListener());
        StartupMonitor.getInstance().notifyClassloaderInitialized();
    }

    public ClassLoader getClassLoader() throws RemoteException, MXException
    {
        // Returns the loader from the latest build; a reload replaces it, so callers should fetch
        // it again after a reload and not keep the old one.
        return ((InformerClassLoaderManager)mxServer.getFromMaximoCache(SERVICE_CLASSES_NAME)).getLoader();
    }

    public void reloadClasses() throws MXException, RemoteException {
        // The server-side reload calls the manager's reload(), which rebuilds the loader and
        // invalidates job and filter configuration.
        mxServer.reloadMaximoCache(SERVICE_CLASSES_NAME, true);
    }

    @Override
    public String getName() {
        return SERVICE_CLASSES_NAME;
    }
}
