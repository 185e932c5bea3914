/*
 * Runs a subclass's task on a daemon thread only after StartupMonitor reports readiness: init
 * threads wait for installation, all others for initialization. requestShutdown sets a volatile
 * flag, interrupts the thread and calls the onShutdownRequested hook. The waiting loop in run
 * retries after each interrupt until the wait returns or the flag is set. runInformerTask is still
 * called when a shutdown ends the wait, and in that case the task sees shutdownRequested() already
 * true.
 */
package com.vallezo.maximo.notify.util;

import com.vallezo.maximo.notify.StartupMonitor;

import psdi.util.logging.MXLogger;

/**
 * Base class for an Informer thread, to centralize the handling of context initialization and shutdown
 * notification.
 */
public abstract class InformerThread extends Thread {
	protected final MXLogger logger;
	private volatile boolean shutdownRequested = false;
	/**
	 * Read once at the start of run, so it only takes effect when set before start().
	 */
	private boolean isInitThread;
	
	public InformerThread(String name, MXLogger logger)
	{
		this(InformerThreadGroup.getInformerThreadGroup(),name, logger);
	}

	public InformerThread(ThreadGroup threadGroup, String name, MXLogger logger) {
		super(threadGroup, name);
		this.logger = logger;
		this.setDaemon(true);
        this.setUncaughtExceptionHandler(new UncaughtExceptionHandler(){

            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Uncaught throwables from the task are logged with the thread name through the
                // given logger, instead of going to the default handler's standard error output.
                InformerThread.this.logger.error(String.format("Informer Thread \"%s\" encountered a fatal error.", InformerThread.this.getName()), e);
            }
        });
	}

    /**
     * Marks this thread as an init thread, which waits only for installation instead of initialization.
     * @param initThread Init thread state
     */
	protected void setInitThread(boolean initThread) {
	    this.isInitThread = initThread;
    }
	
	public final void requestShutdown() 
	{
        synchronized(this)
        {
            this.shutdownRequested = true;
        }
        
        //interrupt any wait
        this.interrupt();
        
        onShutdownRequested();
	}
	
	public final boolean shutdownRequested() 
	{
        synchronized(this)
        {
            return this.shutdownRequested;
        }
	}
	
	protected void onShutdownRequested() {}
	
	@Override
	public final void run() 
	{
        final StartupMonitor monitor = StartupMonitor.getInstance();
        if(isInitThread) {
            // An interrupt without a shutdown request just restarts the wait; a shutdown requested
            // before start skips the wait entirely.
            while(!shutdownRequested()) {
                try{
                    monitor.awaitInformerInstalled();
                    break;
                } catch (InterruptedException e) {}
            }
        } else {
            while(!shutdownRequested()) {
                try {
                    monitor.awaitInformerInitialized();
                    break;
                } catch (InterruptedException e) {}
            }
        }
        runInformerTask();
	}

    protected abstract void runInformerTask();
}
