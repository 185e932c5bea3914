package com.vallezo.maximo.notify.classloader;

import com.vallezo.maximo.notify.err.InformerConfException;
import com.vallezo.maximo.notify.util.InformerClassUtils;

import java.rmi.RemoteException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import psdi.util.MXException;

/**
 * Class that abstracts out a class which may change periodically over the Java process lifetime. Child classes can
 * decide the policy for when the class identifier should be polled, and clients can get a hold of the class to do work,
 * without having to worry about the complexity surrounding componentwide class invalidation and reloading.
 * <p/>
 * If the class to use is loaded from the JAR cache, and that JAR cache is invalidated, then this class will reload the
 * class and {@link #decommission(Object)} the existing one and {@link #commission(Object)} the new one.
 * {@link #clearReferences()} will also be called immediately before the new instance is constructed, so that this
 * class doesn't hold a reference to the old one.
 * <p/>
 * This doesn't do anything magical with respect to Java classes. It's up to the classes themselves to properly release
 * any resources or shut down any processing they have going in their
 * {@link #decommission(Object)}, and then a new instance will be constructed after {@link #clearReferences()} is
 * called. At that point, the process is as if the Java code were just loaded.
 * <p/>
 * Clients of the revised instance must use {@link #getInstance()} to access the new or current instance.
 * <p/>
 * If a new instance is needed while an existing one is in use and rollover is permitted, then the swap is done in the
 * background. getInstance() keeps returning the current instance meanwhile; only while a background swap has dropped
 * the old instance and not yet published the new one does it wait for that swap to finish.
 *
 * @param <T> The class this class will manage.
 */
public abstract class ChangeableClassAccessor<T> {
    /**
     * Shared with InformerClassLoaderManager. Every field read and write here happens under it,
     * but a background swapOut() releases it while decommissioning and constructing.
     */
    public static final Object CLASS_LOADER_LOCK = new Object();
    /**
     * Runs background swaps when rollover is permitted. Its threads are created on demand and
     * reused.
     */
    public static final ExecutorService EXECUTOR_SERVICE = Executors.newCachedThreadPool();
    @NotNull protected final String humanReadableClassType;
    @Nullable private T currentInstance;
    @Nullable private String currentClassName;
    @Nullable private String latestVersion;
    private Future<T> swapOutFuture;
    private boolean invalidated;

    /**
     * @param humanReadableClassType A free form description of the class type, which is used in error messages during
     *                               class instantiation.
     */
    public ChangeableClassAccessor(@NotNull String humanReadableClassType) {
        this.humanReadableClassType = humanReadableClassType;
    }

    /**
     * @return The current instance of the class, based on the {@link #getClassName()} chosen by the child class. If
     *         this class instance doesn't know about the current class, a new instance of it will be created and
     *         {@link #commission(Object)} will be called.
     * @throws MXException if the class identifier specified by {@link #getClassName()} could not be converted to a
     *                     class object, or if an instance of the class could not be constructed by invoking
     *                     {@link Class#newInstance()} on the class.
     */
    @NotNull
    public T getInstance() throws MXException, RemoteException {
        synchronized (CLASS_LOADER_LOCK) {
            // While a background swap has no instance published, wait until it publishes one or finishes.
            while ( ( swapOutFuture != null ) && ( currentInstance == null ) && !swapOutFuture.isDone() ) {
                try {
                    CLASS_LOADER_LOCK.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InformerConfException( String.format( "Interrupted while waiting for the %s to be swapped out", humanReadableClassType ), e );
                }
            }
            final boolean swapoutUnderway;
            // A finished future is dropped, and its failure thrown, so a later call may start another
            // swap. While one is running, the current instance is kept whatever the invalidation or
            // version state.
            if ( swapOutFuture == null ) {
                swapOutFuture = null;
                swapoutUnderway = false;
            } else if ( swapOutFuture.isDone() ) {
                final Future<T> finishedSwap = swapOutFuture;
                swapOutFuture = null;
                swapoutUnderway = false;
                try {
                    finishedSwap.get();
                } catch (ExecutionException e) {
                    invalidated = true;
                    final Throwable cause = e.getCause();
                    if ( cause instanceof MXException ) {
                        throw (MXException) cause;
                    } else if ( cause instanceof RemoteException ) {
                        throw (RemoteException) cause;
                    }
                    throw new InformerConfException( String.format( "The %s could not be swapped out", humanReadableClassType ), cause );
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } else {
                // a swap out is underway, so maintain the current instance
                // until it's returned
                swapoutUnderway = true;
            }
            final String className = getClassName();
            final Class<? extends T> newClassInstance;
            try {
                // The class is resolved on every call, even when the cached instance is returned,
                // so a changed name or version is noticed at once.
                newClassInstance = InformerClassUtils.loadClass( className );
            } catch (ClassNotFoundException e) {
                throw new InformerConfException( String.format( "The configured %s class %s could not be loaded", humanReadableClassType, className ), e);
            }
            // Checks run in priority order: swap underway, caching off, no instance yet,
            // invalidated, renamed class, then version.
            final boolean newInstanceNeeded;
            if (swapoutUnderway) {
                newInstanceNeeded = false;
            } else if ( !permitCaching() ) {
                newInstanceNeeded = true;
            } else if ( currentInstance == null ) {
                newInstanceNeeded = true;
            } else if ( invalidated ) {
                newInstanceNeeded = true;
            } else if ( !className.equals( currentClassName) ) {
                newInstanceNeeded = true;
            } else {
                // Versions from InformerClass compare as strings. Two absent versions match, but
                // one absent and one present do not. Example: "1.2" cached and "1.3" loaded gives
                // a new instance.
                final String newVersion = InformerClassUtils.getClassVersionStr(newClassInstance);
                if ( ( newVersion == null ) && ( latestVersion == null ) ) {
                    newInstanceNeeded =  false;
                } else if ( ( newVersion != null ) && ( latestVersion != null ) ) {
                    if ( latestVersion.equals( newVersion ) ) {
                        newInstanceNeeded =  false;
                    } else {
                        newInstanceNeeded =  true;
                    }
                } else {
                    newInstanceNeeded =  true;
                }
            }

            if ( newInstanceNeeded ) {
                // With rollover, the old instance is returned now and the replacement runs on a
                // pooled thread. Failures there stay in the future and are thrown by the next
                // call that finds it finished.
                if ( ( currentInstance != null ) && permitEventualRollover() ) {
                    final FutureTask<T> swapTask = new FutureTask<T>( new Callable<T>() {
                        @Override
                        public T call() throws Exception {
                            return swapOut(  newClassInstance );
                        }
                    } ) {
                        @Override
                        protected void done() {
                            synchronized (CLASS_LOADER_LOCK) {
                                CLASS_LOADER_LOCK.notifyAll();
                            }
                        }
                    };
                    EXECUTOR_SERVICE.execute( swapTask );
                    swapOutFuture = swapTask;
                } else {
                    // Synchronous path: on return currentInstance is the new instance, or an
                    // exception has been thrown.
                    swapOut( newClassInstance );
                }
                // Cleared as soon as a swap starts, whether it runs here or in the background.
                invalidated = false;
            }
            return currentInstance;
        }
    }

    private T swapOut(final Class<? extends T> newClassInstance)  throws MXException, RemoteException {
        final T oldInstance;
        // Only the read and the final publish take the lock. On the background path, decommission,
        // construction and commission do not block getInstance() callers.
        synchronized (CLASS_LOADER_LOCK) {
            oldInstance = currentInstance;
        }
        if ( oldInstance != null ) {
            try {
                decommission(oldInstance);
                // References are dropped before the new instance exists. A failure below then
                // leaves no current instance; on the background path the next getInstance() throws
                // that failure and a later call builds one again.
                clearReferences();
            } catch (RuntimeException e) {
                throw new InformerConfException( String.format( "The existing %s could not be decommissioned", humanReadableClassType), e);
            }
        }
        final T newInstance;
        try {
            // Needs an accessible no-argument constructor on the configured class.
            newInstance = newClassInstance.newInstance();
        } catch (InstantiationException e) {
            throw new InformerConfException(String.format("The configured %s could not be instantiated", humanReadableClassType), e);
        } catch (IllegalAccessException e) {
            throw new InformerConfException(String.format("The configured %s could not be instantiated", humanReadableClassType), e);
        } catch (RuntimeException e) {
            throw new InformerConfException(String.format("The configured %s could not be instantiated", humanReadableClassType), e);
        }
        try {
            commission(newInstance);
        } catch (MXException e) {
            // A failed commission leaves no current instance, so the next getInstance() tries
            // again.
            clearReferences();
            throw e;
        } catch (RemoteException e) {
            clearReferences();
            throw e;
        } catch (RuntimeException e) {
            clearReferences();
            throw new InformerConfException( String.format( "The new %s could not be commissioned", humanReadableClassType), e);
        }
        synchronized ( CLASS_LOADER_LOCK ) {
            // Name and version come from the instance's own class. These are the values the next
            // getInstance() compares against.
            currentClassName = newInstance.getClass().getName();
            currentInstance = newInstance;
            latestVersion = InformerClassUtils.getClassVersionStr(newInstance.getClass());
        }
        // The background future yields the replaced instance, or null when there was none.
        return oldInstance;
    }

    /**
     * This method should be called if possible to allow any state to clear and a new instance of the class to become
     * available. For example, a daemon which checks the last modify date of a file, and swaps out instances of a class
     * defined in that file, might call the {@code File.exists()} command to check whether the file changed. If it did,
     * it would then call this method, which would mark the current instance as stale. Then, it would call
     * {@code ChangeableClassAccessor.getInstance()}, which would then cause a new instance of the class to be created.
     */
    public void invalidate() {
        synchronized (CLASS_LOADER_LOCK) {
            invalidated = true;
        }
    }

    /**
     * @return the fully qualified name of the class type so that it can be loaded and instantiated.
     */
    @NotNull
    protected abstract String getClassName();

    /**
     * Any extra processing required to ready an instance of a class for use should go in this method.
     *
     * @param o a new instance of the class named by {@link #getClassName()}.
     */
    protected abstract void commission(@NotNull T o) throws MXException, RemoteException;

    /**
     * Any extra processing to deactivate an instance of a class in force should go in this method. This includes
     * shutting down threads, releasing locks, closing streams, or any other non-memory related resources.
     *
     * @param o an instance of the class named by {@link #getClassName()} from a previous call.
     */
    protected abstract void decommission(@NotNull T o) throws MXException, RemoteException;

    /**
     * Drops the references to the current instance, its class name and its version. Called after the current
     * instance is decommissioned, and when a new instance could not be commissioned.
     */
    protected void clearReferences() {
        synchronized (CLASS_LOADER_LOCK) {
            currentInstance = null;
            currentClassName = null;
            latestVersion = null;
        }
    }

    /**
     * @return true if the swap to a new instance may run in the background, while <code>getInstance()</code> keeps
     *         returning the current instance until the swap is done.
     */
    protected abstract boolean permitEventualRollover();

    /**
     * @return true if the same class instance may be reused. In some cases, a new instance may be needed every time
     *         {@link #getInstance()} is called.
     */
    protected abstract boolean permitCaching();
}
