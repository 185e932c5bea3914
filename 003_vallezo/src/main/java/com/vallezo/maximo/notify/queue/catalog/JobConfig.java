/*
 * Holds one process-wide set of replaceable queue components: a job dispatcher, a job factory and
 * a catalog job queue processor. Each comes from a ChangeableClassAccessor subclass that reads the
 * implementation class name from a Maximo property, with a database-backed dispatcher and factory
 * and a disabled queue processor as defaults. The static getters delegate to the singleton built
 * in the static initializer, and invalidate resets all three accessors. The commission and
 * decommission hooks start new dispatchers and processors and shut down old ones, while the
 * factory hooks do nothing.
 */
package com.vallezo.maximo.notify.queue.catalog;

import com.vallezo.maximo.notify.classloader.ChangeableClassAccessor;
import com.vallezo.maximo.notify.err.InformerConfException;
import com.vallezo.maximo.notify.queue.db.JobDispatcherDBImpl;
import com.vallezo.maximo.notify.queue.db.JobFactory;
import com.vallezo.maximo.notify.queue.db.JobFactoryDBImpl;
import com.vallezo.maximo.notify.util.PropUtils;

import java.rmi.RemoteException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

import psdi.util.MXException;

public class JobConfig {
    /**
     * Only the factory, dispatcher and processor keys are read in this class; the commit batch,
     * ordering and batch size keys are just declared here.
     */
    public static final String PROP_COMMIT_BATCH_SIZE = "informer.catalog.queue.commitbatchsize";
    public static final String PROP_JOB_QUEUE_PROCESSOR = "informer.catalog.queue.QueueProcessor";
    public static final String PROP_JOB_FACTORY = "informer.catalog.queue.JobFactory";
    public static final String PROP_JOB_DISPATCHER = "informer.catalog.queue.JobDispatcher";
    public static final String PROP_CATALOG_ORDER_BY = "informer.catalog.queue.ordering";
    public static final String PROP_CATALOG_BATCH_SIZE = "informer.max.QueueBatchSize";

    /**
     * Created once in the static initializer, so every static getter works through the same three
     * containers.
     */
    @NotNull
    private static final JobConfig singleton;

    @NotNull
    private final JobDispatcherContainer dispatcherContainer;
    @NotNull
    private final JobFactoryContainer factoryContainer;
    @NotNull
    private final JobQueueProcessorContainer processorContainer;

    @SuppressWarnings("WeakerAccess")
    @NotNull
    public static JobConfig getInstance() {
        return singleton;
    }

    @SuppressWarnings("WeakerAccess")
    @NotNull
    public static JobDispatcher getJobDispatcher() throws MXException, RemoteException {
        return singleton.getJobDispatcherInstance();
    }

    @NotNull
    public static JobFactory getJobFactory() throws MXException, RemoteException {
        return singleton.getJobFactoryInstance();
    }

    @NotNull
    public static JobQueueProcessor getJobQueueProcessor() throws MXException, RemoteException {
        return singleton.getJobQueueProcessorInstance();
    }

    static {
        singleton = new JobConfig();
    }

    /**
     * Public, so other instances can be built, but the static getters only ever use the singleton.
     */
    public JobConfig() {
        dispatcherContainer = new JobDispatcherContainer();
        factoryContainer = new JobFactoryContainer();
        processorContainer = new JobQueueProcessorContainer();
    }

    @NotNull
    public JobDispatcher getJobDispatcherInstance() throws MXException, RemoteException {
        return dispatcherContainer.getInstance();
    }

    @SuppressWarnings("WeakerAccess")
    @NotNull
    public JobFactory getJobFactoryInstance() throws MXException, RemoteException {
        return factoryContainer.getInstance();
    }

    @SuppressWarnings("WeakerAccess")
    @NotNull
    public JobQueueProcessor getJobQueueProcessorInstance() throws MXException, RemoteException {
        return processorContainer.getInstance();
    }

    /**
     * Invalidates all three accessors in one call, dispatcher first and queue processor last.
     */
    @SuppressWarnings("WeakerAccess")
    public void invalidate() {
        dispatcherContainer.invalidate();
        factoryContainer.invalidate();
        processorContainer.invalidate();
    }

    /**
     * Dispatcher accessor whose class name comes from informer.catalog.queue.JobDispatcher,
     * defaulting to JobDispatcherDBImpl; commission starts each new instance and decommission
     * shuts the old one down.
     */
    private static class JobDispatcherContainer extends ChangeableClassAccessor<JobDispatcher> {

        public JobDispatcherContainer() {
            super("JobDispatcher");
        }

        @NotNull
        @Override
        protected String getClassName() {
            return PropUtils.getMaxProp(PROP_JOB_DISPATCHER, JobDispatcherDBImpl.class.getName());
        }

        @Override
        protected boolean permitCaching() {
            return true;
        }

        @Override
        protected boolean permitEventualRollover() {
            return true;
        }

        @Override
        protected void commission(@NotNull JobDispatcher newInstance) throws MXException, RemoteException {
            newInstance.startUp();
        }

        /**
         * Because this container permits eventual rollover, the old dispatcher gets one hour to
         * finish; the ten-second wait applies only when permitEventualRollover returns false.
         */
        @Override
        protected void decommission(@NotNull JobDispatcher oldInstance) throws MXException, RemoteException {
            final int timeout;
            final TimeUnit timeoutUnits;
            if (permitEventualRollover()) {
                timeout = 1;
                timeoutUnits = TimeUnit.HOURS;
            } else {
                timeout = 10;
                timeoutUnits = TimeUnit.SECONDS;
            }
            try {
                oldInstance.shutDown(timeout, timeoutUnits);
            } catch (TimeoutException e) {
                throw new InformerConfException(String.format("The existing " + humanReadableClassType + " did not shut down after %d %s.", timeout, timeoutUnits), e);
            }
        }
    }

    /**
     * Factory accessor defaulting to JobFactoryDBImpl; both lifecycle hooks are empty, so a
     * swapped factory is neither started nor stopped.
     */
    private static class JobFactoryContainer extends ChangeableClassAccessor<JobFactory> {
        public JobFactoryContainer() {
            super("JobFactory");
        }

        @NotNull
        @Override
        protected String getClassName() {
            return PropUtils.getMaxProp(PROP_JOB_FACTORY, JobFactoryDBImpl.class.getName());
        }

        @Override
        protected boolean permitCaching() {
            return true;
        }

        @Override
        protected boolean permitEventualRollover() {
            return true;
        }

        @Override
        protected void commission(@NotNull JobFactory newInstance) throws MXException, RemoteException {

        }

        @Override
        protected void decommission(@NotNull JobFactory oldInstance) throws MXException, RemoteException {

        }
    }

    /**
     * Processor accessor defaulting to DisabledCatalogJobQueueProcessor when the property is
     * unset; commission calls startup and decommission calls shutdown.
     */
    private static class JobQueueProcessorContainer extends ChangeableClassAccessor<JobQueueProcessor> {
        public JobQueueProcessorContainer() {
            super("CatalogJobQueueProcessor");
        }

        @NotNull
        @Override
        protected String getClassName() {
            return PropUtils.getMaxProp(PROP_JOB_QUEUE_PROCESSOR, DisabledCatalogJobQueueProcessor.class.getName());
        }

        @Override
        protected boolean permitCaching() {
            return true;
        }

        /**
         * Unlike the dispatcher and factory accessors, this one refuses eventual rollover.
         */
        @SuppressWarnings("RedundantIfStatement")
        @Override
        protected boolean permitEventualRollover() {
            return false;
        }

        @Override
        protected void commission(@NotNull JobQueueProcessor newInstance) throws MXException, RemoteException {
            newInstance.startup();
        }

        /**
         * Shutdown takes no timeout here, unlike the dispatcher's bounded wait.
         */
        @Override
        protected void decommission(@NotNull JobQueueProcessor oldInstance) throws MXException, RemoteException {
            oldInstance.shutdown();
        }
    }

}
