/*
 * A stateless bean that schedules TimerTask objects on the EJB TimerService and runs them when
 * they expire, inside container-managed REQUIRED transactions. The startTask and startTaskAtTime
 * methods create one-shot or repeating timers that carry the task as timer info, and they return
 * the task's own taskID. The query, cancel and stop methods pass the bean's TimerService to
 * TimerInfo and turn AppException into SvrRemoteException. On expiry, ejbTimeout registers the
 * timer with TimerInfo, invokes the task's method as the task's user, and clears the registration
 * afterwards. If the invoked method fails, it passes the error to an optional callback and marks
 * the transaction for rollback.
 */
package norvora.util.invoke;

import norvora.util.exception.AppException;
import norvora.util.exception.SvrRemoteException;
import norvora.util.internal.NorvoraSessionBean;
import norvora.util.internal.HandleException;
import norvora.util.resources.Trace;
import norvora.util.timer.TimerCallback;
import norvora.util.timer.TimerCallbackFactory;
import norvora.util.timer.TimerTask;
import norvora.util.transaction.TimerInfo;
import norvora.util.transaction.TransactionInfo;

import java.util.Arrays;
import java.util.Date;

import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.Timer;
import javax.ejb.TimerService;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

/** Implements the TimerMethod remote interface.
 */
@Stateless(name = "JDETimer", description = "Bean that invokes Norvora methods")
@Remote(TimerMethod.class)
@Local(TimerMethodLocal.class)
@TransactionManagement(TransactionManagementType.CONTAINER)
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class JDETimerBean extends NorvoraSessionBean implements TimerMethod,
    TimerMethodLocal {

  /**
   * Serialization ID.
   */
  private static final long serialVersionUID = 1L;

  @Override
  protected TransactionInfo.TransactionType getTransactionType() {
    // kOnline is the transaction type reported to the inherited invoke machinery.
    return TransactionInfo.TransactionType.kOnline;
  }

  @Override
  public long startTask(final long initialDuration, final long interval,
      final TimerTask task) {

    final SessionContext context = getSessionContext();
    final TimerService timerService = context.getTimerService();

    // A positive interval creates a repeating timer. Zero or a negative value creates a single
    // expiry: for example, (5000, 0, task) fires once, 5000 ms from now. Durations are in
    // milliseconds, following the TimerService API.
    if (interval > 0) {
      timerService.createTimer(initialDuration, interval, task);
    } else {
      timerService.createTimer(initialDuration, task);

    }

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      TimerInfo.kTimerLogger.debug("Timer " + task.taskID + " started on bean "
          + this);
    }

    // The returned ID comes from the task, not from the container's Timer, so lookups and cancels
    // by ID depend on the caller setting a distinct taskID.
    return task.taskID;
  }

  @Override
  public long startTask(final long initialDuration, final TimerTask task) {

    // Passing interval 0 makes this a one-shot timer.
    return startTask(initialDuration, 0, task);
  }

  @Override
  public long startTaskAtTime(final Date firstExpiration, final long interval,
      final TimerTask task) {

    final SessionContext context = getSessionContext();
    final TimerService timerService = context.getTimerService();

    // The same rule applies with a Date start: a positive interval repeats from firstExpiration,
    // and anything else fires once at that time.
    if (interval > 0) {
      timerService.createTimer(firstExpiration, interval, task);

    } else {
      timerService.createTimer(firstExpiration, task);
    }

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      TimerInfo.kTimerLogger.debug("Timer " + task.taskID + " started on bean "
          + this);
    }

    return task.taskID;

  }

  @Override
  public long startTaskAtTime(final Date initialExpiration, final TimerTask task) {

    // Interval 0 gives a single expiry at initialExpiration.
    return startTaskAtTime(initialExpiration, 0, task);

  }

  @Override
  public long[] getAllTimerIDs() throws SvrRemoteException {

    final SessionContext context = getSessionContext();
    final TimerService timerService = context.getTimerService();

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      TimerInfo.kTimerLogger.debug("JDETimerBean.getAllTimerIDs() "
          + timerService);
    }

    try {
      final long[] result = TimerInfo.getAllTimerIDs(timerService);

      if (Trace.atLeast(Trace.kTraceVerbose)) {
        TimerInfo.kTimerLogger.debug("JDETimerBean.getAllTimerIDs() returning: "
            + Arrays.toString(result));
      }

      return result;
    } catch (final AppException e) {
      // AppException from TimerInfo is converted so that remote callers only see
      // SvrRemoteException.
      throw HandleException.getRemoteException(e);
    }
  }

  @Override
  public TimerTask[] getTimerDetails(final String timerName, final long timerID)
  throws SvrRemoteException {

    final SessionContext context = getSessionContext();
    final TimerService timerService = context.getTimerService();

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      TimerInfo.kTimerLogger.debug("JDETimerBean.getTimerDetails(" + timerName
          + "," + timerID + ") " + timerService);
    }

    try {
      // A non-null name takes priority, and timerID is then ignored. The name lookup may match
      // several timers and returns its array directly.
      if (timerName != null) {
        return TimerInfo.getTimerDetails(timerService, timerName);
      } else {
        final TimerTask timerDetails = TimerInfo.getTimerDetails(timerService,
            timerID);
        TimerTask[] result;
        // A lookup by ID yields at most one task. It is wrapped as a one-element or empty array,
        // so callers never receive null on this path.
        if (timerDetails != null) {
          result = new TimerTask[] { timerDetails };
        } else {
          result = new TimerTask[] {};
        }
        return result;
      }
    } catch (final AppException e) {
      throw HandleException.getRemoteException(e);
    }

  }

  @Override
  public void cancel(final String timerName, final long timerID)
  throws SvrRemoteException {

    final SessionContext context = getSessionContext();
    final TimerService timerService = context.getTimerService();

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      TimerInfo.kTimerLogger.debug("JDETimerBean.cancel(" + timerName + ","
          + timerID + ") " + timerService);
    }

    try {

      // As in getTimerDetails, a non-null name selects cancellation by name, and timerID is
      // ignored.
      if (timerName != null) {
        TimerInfo.cancel(timerService, timerName);
      } else {
        TimerInfo.cancel(timerService, timerID);
      }
    } catch (final AppException e) {
      throw HandleException.getRemoteException(e);
    }
  }

  @Override
  public void stopAllTimers() throws SvrRemoteException {

    final SessionContext context = getSessionContext();
    final TimerService timerService = context.getTimerService();

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      TimerInfo.kTimerLogger.debug("JDETimerBean.stopAllTimers() "
          + timerService);
    }

    try {
      // Only the timers of this bean's TimerService are passed to TimerInfo.
      TimerInfo.stopAllTimers(timerService);
    } catch (final AppException e) {
      throw HandleException.getRemoteException(e);
    }
  }

  /**
   * Handles timeouts.
   */
  @Override
  public void ejbTimeout(final Timer timer) {

    // setTlEJBTimer registers the firing timer and returns its TimerTask. The finally block below
    // undoes this, so the registration never outlives this tick, even when invoke throws.
    final TimerTask task = TimerInfo.setTlEJBTimer(timer);

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      TimerInfo.kTimerLogger.debug("Tick: " + timer + " / " + task);
    }

    // The target method receives either no arguments or exactly one, the task's argument.
    Object[] arguments = {};
    if (task.argument != null) {
      arguments = new Object[] { task.argument };
    }

    try {
      invoke(task.methodName, arguments, task.userID, null);

      if (Trace.atLeast(Trace.kTraceVerbose)) {
        try {
          // This lookup only runs at verbose trace. Its AppException is printed and swallowed, so
          // a logging failure never affects the tick.
          final long[] allTimerIDs = TimerInfo.getAllTimerIDs();

          TimerInfo.kTimerLogger.debug("All timers now: "
              + Arrays.toString(allTimerIDs));
        } catch (final AppException e) {
          e.printStackTrace(System.out);
        }

      }
    } catch (final Exception e) {
      e.printStackTrace(System.out);
      // errorHandlerName chooses the callback. When the factory returns null, no handler runs, but
      // the rollback below still happens.
      final TimerCallback callback = TimerCallbackFactory.newInstance(task.errorHandlerName);
      if (callback != null) {
        callback.handleError(e, task);
      }
      // The exception is not rethrown, so the timeout returns normally. Marking the container
      // transaction rollback-only is what undoes the failed method's work.
      getSessionContext().setRollbackOnly();
    } finally {
      TimerInfo.clearTlEJBTimer();
    }
  }

}
