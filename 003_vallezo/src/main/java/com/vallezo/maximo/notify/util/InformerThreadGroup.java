/*
 * Groups the notification worker threads and shuts them down within a caller-given deadline.
 * awaitShutdown repeatedly asks getInformerThreads for the live InformerThreads. That method
 * filters the snapshot from getThreadIterable, which covers this group and its sub-groups. A
 * lazily created shared group is available through getInformerThreadGroup. Shutdown runs in
 * escalating passes, first short joins, then longer ones, then a retry loop, and ends by logging
 * any threads that are still alive.
 */
package com.vallezo.maximo.notify.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import psdi.util.logging.MXLogger;

public class InformerThreadGroup extends ThreadGroup
{
    /**
     * Default filter that keeps only InformerThreads that are still alive, so threads that have
     * finished drop out of each re-scan.
     */
    private static final Predicate<Thread> LIVE_THREADS =
        new Predicate<Thread>()
        {
            @Override
            public boolean apply(Thread t)
            {
                return (t instanceof InformerThread) && t.isAlive();
            }
        };

    static InformerThreadGroup singleton;
    
    protected final MXLogger LOGGER = NotifyConstants.INFORMER_LOGGER;

    public InformerThreadGroup()
    {
        super("Informer Thread Group");
    }

    public InformerThreadGroup( @NotNull InformerThreadGroup parentGroup)
    {
        super(parentGroup, "Informer Thread Group");
    }

    /**
     * Creates the shared group on first call; the class lock stops two callers from each creating
     * one.
     */
    public static InformerThreadGroup getInformerThreadGroup()
    {
        synchronized(InformerThreadGroup.class)
        {
            if (singleton == null)
            {
                singleton = new InformerThreadGroup();
            }
            return singleton;
        }
    }

    public void awaitShutdown(long timeout, @NotNull TimeUnit timeUnit)
    {

        // Best efforts to shut down all threads

        LOGGER.info("Shutting down all Informer Threads");

        // Snapshot of live threads only; threads started after this scan are picked up by the
        // later re-scans.
        List<InformerThread> myThreads = getInformerThreads();
        LOGGER.info("Shutting down " + myThreads.size() + " Informer Threads");

        // Send the shutdown request. We may miss one or two threads, due to potential
        // race conditions, and that's okay. We'll make another pass later.
        if( myThreads.size() > 0 )
        {
            for (InformerThread thread : myThreads)
            {
                thread.requestShutdown();
            }
            // Re-scan after the requests, so threads that have already exited are not joined.
            myThreads = getInformerThreads();
        }


        long timeShutdownRequested  = System.currentTimeMillis();
        // Absolute deadline rather than a duration; for example, 2 minutes gives now + 120000 ms,
        // checked before every join.
        long timeoutMs              = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(timeout, timeUnit);


        // Now that we have requested the shutdown we can use join calls to
        // wait for known timeframes for each layer.

        boolean  admitDefeat  = System.currentTimeMillis() > timeoutMs;

        // 1 second each
        if( ! admitDefeat && myThreads.size() > 0)
        {
            for (InformerThread thread : myThreads)
            {
                admitDefeat = System.currentTimeMillis() > timeoutMs;
                if( admitDefeat )
                {
                    break;
                }
                try
                {
                    thread.requestShutdown();
                    // First pass waits at most 1 second per thread, so fast exits are collected
                    // cheaply before the longer waits.
                    thread.join(1000);
                }
                catch (InterruptedException e)
                {
                    // intentional
                }
            }
        }

        // OR-ing keeps a deadline hit inside the loop even if the loop ended normally.
        admitDefeat |= System.currentTimeMillis() > timeoutMs;

        // 10 seconds each
        if( ! admitDefeat )
        {
            myThreads = getInformerThreads();
            if( myThreads.size() > 0)
            {
                for (InformerThread thread : myThreads)
                {
                    admitDefeat = System.currentTimeMillis() > timeoutMs;
                    if( admitDefeat )
                    {
                        break;
                    }
                    try
                    {
                        thread.requestShutdown();
                        // Second pass allows up to 10 seconds per thread and warns about each one
                        // that is still alive.
                        thread.join(10000);
                    }
                    catch (InterruptedException e)
                    {
                        //intentional
                    }
                    if (thread.isAlive())
                    {
                        LOGGER.warn(String.format("Informer Thread %s has not shut down in a timely fashion.", thread.getName()));
                    }
                }
                myThreads = getInformerThreads();
            }
        }

        admitDefeat |= System.currentTimeMillis() > timeoutMs;

        // Repeats full passes until no live thread remains, the deadline passes, or an interrupt
        // arrives during a join.
        while( ! admitDefeat && myThreads.size() > 0)
        {
            for (InformerThread thread : myThreads)
            {
                admitDefeat |= System.currentTimeMillis() > timeoutMs;
                if( admitDefeat )
                {
                    break;
                }
                try
                {
                    thread.requestShutdown();
                    thread.join(10000);
                }
                catch (InterruptedException e)
                {
                    //intentional
                    admitDefeat = true;
                }
                if (thread.isAlive())
                {
                    LOGGER.warn(String.format("Informer Thread %s has not shut down in a timely fashion.", thread.getName()));
                }
            }
            myThreads = getInformerThreads();
        }
        
        if(admitDefeat && myThreads.size() > 0)
        {
            // The minutes conversion truncates; for example, 90000 ms elapsed is reported as 1
            // minute.
            StringBuilder sb = new StringBuilder("The following Informer Threads failed to terminate after ")
                .append(TimeUnit.MINUTES.convert( System.currentTimeMillis() - timeShutdownRequested, TimeUnit.MILLISECONDS))
                .append(" minutes. The Informer service will give up waiting, as these may run forever:");
            StringUtils.join(sb, myThreads, "\n", "\n", null);
            LOGGER.error(sb.toString());
        }
        else
        {
            LOGGER.info("All Informer Threads have been successfully shut down");
        }
    }
    
	@NotNull
    public List<InformerThread> getInformerThreads()
    {
        return getInformerThreads(LIVE_THREADS);
    }


	@NotNull
	public List<InformerThread> getInformerThreads(@NotNull Predicate<Thread> predicate)
    {
        List<InformerThread> results = new ArrayList<InformerThread>();
        for (Thread thread : getThreadIterable())
        {
            // The instanceof check is needed before the cast because a caller-supplied predicate
            // may accept threads of other types.
            if (thread instanceof InformerThread && predicate.apply(thread))
            {
                results.add((InformerThread) thread);
            }
        }
        
        return results;
    }
	
	@NotNull
	public Iterable<Thread> getThreadIterable()
	{
	    // Starts with room for 10 threads and grows as needed.
	    Thread[] myThreads  = new Thread[10];

        // Enumerate all threads in our group and its sub-groups
        int numThreads      = this.enumerate(myThreads);

        // Filled the whole array? we may be missing some threads
        while( numThreads == myThreads.length )
        {
            // Enumerate again with a bigger array
            myThreads   = new Thread[myThreads.length * 2];
            
            // The boolean arg (true) means sub-groups
            // are enumerated as well
            numThreads  = this.enumerate(myThreads, true);
        }
	    
	    // Returns a view over only the filled slots, backed by the array, so the null slots past
	    // numThreads are never exposed.
	    return Arrays.asList(myThreads).subList(0, numThreads);

	}
	
}
