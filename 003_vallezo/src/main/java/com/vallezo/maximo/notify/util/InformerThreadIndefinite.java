package com.vallezo.maximo.notify.util;

import java.rmi.RemoteException;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;

import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * Runs initTask once, then repeats runRecurringInformerTask with a pause of interval milliseconds
 * between runs until shutdown is requested. cleanUpTask runs on every exit path.
 */
public abstract class InformerThreadIndefinite extends InformerThread
{
    private final   Object  waitLock                = new Object();
    private final   boolean shutdownUponError;
    private final   boolean suspendDuringAdminMode;
    private final   ReentrantLock syncLock;
    private         long interval;

    public InformerThreadIndefinite(String name, long interval, boolean shutdownUponError, boolean suspendDuringAdminMode, MXLogger logger)
    {
        super(name, logger);
        this.syncLock               = new ReentrantLock();
        this.interval               = interval;
        this.shutdownUponError      = shutdownUponError;
        this.suspendDuringAdminMode = suspendDuringAdminMode;
    }

    public InformerThreadIndefinite( @NotNull ThreadGroup threadGroup, String name, long interval, boolean shutdownUponError, boolean suspendDuringAdminMode, MXLogger logger)
    {
        super(threadGroup, name, logger);
        this.syncLock               = new ReentrantLock();
        this.interval               = interval;
        this.shutdownUponError      = shutdownUponError;
        this.suspendDuringAdminMode = suspendDuringAdminMode;
    }

    public long getInterval()
    {
        return this.interval;
    }

    protected void setInterval(long interval)
    {
        this.interval = interval;
    }
    
    /**
     * Override this method to be notified when the Admin Mode
     * pause starts.
     */
    protected void onAdminModePause()
    {
        // Overrideable
    }
    
    /**
     * Override this method to be notified when the 
     * thread pauses for the interval after an iteration.
     */
    protected void onIntervalPause()
    {
        // Overrideable
    }

    @Override
    protected final void runInformerTask()
    {
        try
        {
            try
            {
                initTask();
            }
            catch (InformerTaskException | RemoteException | MXException e)
            {
                logger.error(String.format("Thread \"%s\" failed to initialize, and will not run.", this.getName()), e);
                // Requesting shutdown skips the loop, but the finally block still calls
                // cleanUpTask, so cleanUpTask must cope with a task that was only partly
                // initialized.
                requestShutdown();
            }
    
            // loop until the shutdown signal is called
            while (!shutdownRequested())
            {
                try
                {
                    // Check for Admin Mode pause
                    if (suspendDuringAdminMode
                        && MXServer.getMXServer().isAdminModeOn(true) )
                    {
                        logger.info(String.format("Pausing %s while Maximo server is in Admin Mode.", this.getName()));
                        // Notify subclasses that the pause starts
                        onAdminModePause();
    
                        // Admin Mode paused the thread, thread sleeps for interval 
                        // of 60 seconds with the option to wake if necessary
                        long start = System.currentTimeMillis();
                        suspend(60000);
                        logger.debug(String.format("Waking %s from wait after %dms",this.getName(), System.currentTimeMillis() - start));
    
                        // Back to start of loop                
                        continue;
                    }
                }
                catch (InterruptedException e)
                {
                    // Don't have a problem being interrupted or notified. 
                }
                catch (MXException | RemoteException | RuntimeException e)
                {
                    // Log a warning about the exception but continue anyway
                    logger.warn(String.format("Thread \"%s\" failed to check Admin Mode status, and will not pause.", this.getName()), e);
                }
    
                try
                {
                    // Run the recurring task
                    runRecurringInformerTask();
                }
                catch (Throwable e)
                {
                    // Always shut down when Maximo is suddenly not running. No exceptions
                    if( ! NotifyUtil.isMaximoRunning() )
                    {
                        requestShutdown();
                    }
                    // Shut down so we don't keep thrashing
                    else if (shutdownUponError)
                    {
                        logger.error(String.format("Thread \"%s\" encountered an error and will shut down.", this.getName()), e);
                        requestShutdown();
                    }
                    // Continue despite error
                    else
                    {
                        logger.error(String.format("Thread \"%s\" encountered an error and will retry.", this.getName()), e);
                    }
                }
                
                // Only sleep if no shutdown was requested
                if (!shutdownRequested()) 
                {
                    // sleep until the specified amount of time has passed OR the wake() method is invoked
                    try
                    {
                        // Notify subclasses that the pause starts
                        onIntervalPause();
                        // A zero interval makes the wait unbounded, so the thread waits until
                        // wake() is called. A negative interval makes wait throw
                        // IllegalArgumentException, which is not caught here.
                        suspend(interval);
                    }
                    catch (InterruptedException e)
                    {
                        // It's fine to get interrupted.
                    }
                }
            }//end while
        }
        finally
        {
            // Before ending death of thread, remove all references
            cleanUpTask();
        }
        
    }//end runInformerTask()

    protected abstract void initTask() throws RemoteException, MXException, InformerTaskException;
    
    /**
     * This method must not throw an exception. All exceptions
     * must be caught and logged inside the method. Cleanup 
     * methods which fail should not cause the whole program to stall.
     * 
     * Avoid system-resources-expensive methods inside here, since this
     * will run whenever the task ends.
     */
    protected abstract void cleanUpTask();

    protected abstract void runRecurringInformerTask() throws RemoteException, MXException, InformerTaskException;

    /**
     * Waits up to the given number of milliseconds, or until wake() is called.
     */
    protected void suspend(long timeout) throws InterruptedException
    {
        // Only a thread that is already waiting can be woken. A wake() that arrives while the task
        // is running is lost, and the next pause runs for its full length.
        synchronized( waitLock )
        {
            waitLock.wait(timeout);
        }
    }

    public void wake()
    {
        synchronized( waitLock )
        {
            waitLock.notifyAll();
        }
    }
    
    public static class InformerTaskException extends Exception
    {
        public InformerTaskException(String message)
        {
            super(message);
        }

        public InformerTaskException(Throwable cause)
        {
            // The cause must not be null. If the cause has no message, this exception has no
            // message either.
            this(cause.getMessage(), cause);
        }

        public InformerTaskException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }
    
}
