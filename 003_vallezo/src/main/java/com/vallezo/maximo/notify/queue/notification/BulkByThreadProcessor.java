/*
 * Runs as a minimum-priority recurring informer thread that claims batches of queued jobs for one
 * processor type and hands each job to a NotificationJobQueueEvaluator. initTask must run before
 * the recurring task, because it sets the processor key that every claim, activation and report
 * call passes to the shared NotificationJobManager. runRecurringInformerTask repeats claim,
 * activate, evaluate and report until a claim comes back empty. The state field moves between
 * RUNNING, WAITING and ADMINMODE through the run and pause hooks and is read by monitoring through
 * getProcessorState.
 */
package com.vallezo.maximo.notify.queue.notification;

import com.vallezo.maximo.notify.err.ErrorHandlerAccessor;
import com.vallezo.maximo.notify.queue.ProcessorKey;
import com.vallezo.maximo.notify.queue.ProcessorKeyKt;
import com.vallezo.maximo.notify.util.InformerThreadGroup;
import com.vallezo.maximo.notify.util.InformerThreadIndefinite;
import com.vallezo.maximo.notify.util.MboInterface;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.ProcessorMonitorable;
import com.vallezo.maximo.notify.util.ProcessorState;
import com.vallezo.maximo.notify.util.RuntimeInfo;
import com.vallezo.maximo.notify.xml.NotifyXMLUtils;

import java.rmi.RemoteException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Claims jobs of one processor type from the notification job queue and evaluates them until
 * no more jobs can be claimed.
 */
public class BulkByThreadProcessor extends InformerThreadIndefinite implements ProcessorMonitorable {
  public enum ProcessorType {
    USEREXPAND,
    USERREFRESH,
    NOTIFICATION;

    /**
     * Gives the label that getProcessorType returns for monitoring.
     */
    public String getName() {
      switch (this) {
        case USEREXPAND:
          return "Expansion";
        case USERREFRESH:
          return "User";
        case NOTIFICATION:
          return "Notification";
        default:
          return this.toString();
      }
    }
  }

  /**
   * Selects which jobs claimJobs hands out and which suffix the log name gets.
   */
  public final ProcessorType processorType;

  /**
   * Starts as STARTING and is changed only by this class's hooks.
   */
  @NotNull private ProcessorState processorState = ProcessorState.STARTING;
  @NotNull public ProcessorState getProcessorState() {
    return processorState;
  }
  private void setProcessorState(@NotNull ProcessorState processorState) {
    this.processorState = processorState;
  }

  private final MboInterface mbos;
  private final NotificationJobManager jobManager = NotificationJobManager.INSTANCE;
  /**
   * Stays null until initTask runs, so a run before initialisation would pass null to the job
   * manager.
   */
  private ProcessorKey processorKey;
  /**
   * Resolved through the given key and used only when a single job fails.
   */
  private final ErrorHandlerAccessor mErrorHandlerAccessor = new ErrorHandlerAccessor(logger, "informer.nrqp.errorhandler");

  public BulkByThreadProcessor(
      InformerThreadGroup threadGroup,
      String threadName,
      String name,
      ProcessorType processorType
  ) throws MXException {
    super(
        threadGroup,
        threadName,
        (long) 25 * 1000,
        false,
        true,
        NotifyConstants.INFORMER_NRQP_LOGGER);
    setPriority(MIN_PRIORITY);
    this.processorType = processorType;

    // The suffix tells processors apart in logs; for example, name "P1" gives "P1-X" for
    // USEREXPAND, "P1-U" for USERREFRESH and plain "P1" for NOTIFICATION.
    switch (processorType) {
    case USEREXPAND:
      this.name = name + "-X";
      break;
    case USERREFRESH:
      this.name = name + "-U";
      break;
    default:
      // For notification-- keep the name unchanged
      this.name = name;
    }
    try {
      // Mbo access runs as the system user and is shared by every evaluator this thread creates.
      this.mbos = MboInterface.Companion.obtain(MXServer.getMXServer().getSystemUserInfo());
    } catch (RemoteException e) {
      // Without a server connection the processor cannot work at all
      throw new RuntimeException(e);
    }
  }

  @Override
  protected void initTask() throws RemoteException, MXException, InformerTaskException {
    // Jobs are locked under a key built from runtime info, so the same key identifies this
    // instance's leftover locks below.
    processorKey = ProcessorKeyKt.asProcessorKey(RuntimeInfo.getRuntimeInfo());

    setProcessorState(ProcessorState.STARTING);

    // Verify that the MD5 digest can be found.
    NotifyXMLUtils.getMD5Digest();

    // Flush any job locks this instance may have
    try {
      // Failing to free old locks is only logged; those jobs stay locked under this key.
      jobManager.freeJobsForProcessor(processorKey);
    } catch (@NotNull final Throwable ignored) {
      logger.warn(getName() + ": Failed to clean up own jobs locks from the last run. Initialization will proceed anyway.", ignored);
    }
  }

  @Override
  protected void cleanUpTask() {
  }

  @Override
  protected void onIntervalPause() {
    super.onIntervalPause();
    setProcessorState(ProcessorState.WAITING);
  }

  @Override
  protected void onAdminModePause() {
    super.onAdminModePause();
    setProcessorState(ProcessorState.ADMINMODE);
  }

  @Override
  protected void runRecurringInformerTask() throws RemoteException, MXException, InformerTaskException {
    // Stays RUNNING for the whole run until a pause hook sets WAITING or ADMINMODE.
    setProcessorState(ProcessorState.RUNNING);
    try {
      // The loop ends only when claimJobs returns an empty list; a batch that keeps coming back
      // non-empty keeps the run going.
      for (
          List<NotificationJob> lockedJobs = jobManager.claimJobs(processorKey, processorType);
          !lockedJobs.isEmpty();
          lockedJobs = jobManager.claimJobs(processorKey, processorType)
          ) {
        // A fresh evaluator is built for each claimed batch, all sharing the same mbos and log
        // name.
        final NotificationJobQueueEvaluator evaluator = new NotificationJobQueueEvaluator(mbos, logger, name);
        for (NotificationJob lockedJob : lockedJobs) {
          // A job that cannot be activated is skipped, with neither completion nor error reported.
          if (jobManager.activateJob(processorKey, lockedJob)) {
            try {
              evaluator.evaluate(lockedJob);
              // Completion is reported only after evaluate returns normally.
              jobManager.reportJobCompletion(processorKey, lockedJob);
            } catch (final Exception e) {
              // Report the error, then continue processing the remaining jobs.
              try {
                mErrorHandlerAccessor.getErrorHandler().handleError(e);
              } catch (final Exception ignored) {
                // A failing error handler must not stop the job processing.
              }
              // This runs even if the error handler threw; if reportError itself throws, the outer
              // catch aborts the whole run.
              jobManager.reportError(processorKey, lockedJob, e);
            }
          }
        }
      }
    } catch (Exception e) {
      // Any failure outside of a single job aborts this run.
      throw new InformerTaskException(e);
    }
  }

  @Override
  @NotNull
  public String getProcessorCategory() {
    return "NOTIFICATION.Q";
  }

  @Override
  @NotNull
  public String getProcessorType() {
    return processorType.getName();
  }

  @Override
  public void logAdditionalInformation() {
  }

  /**
   * Assigned in the constructor with the type suffix and passed to each evaluator as its log
   * prefix.
   */
  private final String name;
}
