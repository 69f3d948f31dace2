/*
 * A subclass of JDETimerBean that adds a weekly scheduled tick recording a metric built from a
 * user count. slmTick reads a configuration switch and loads a wrapper class by name. It then
 * invokes an administration method through the inherited invoke and reads the long field named
 * value from the result. It passes the count, the previous start time and the current time to
 * SLMTagGenerator. The static stLastStartTime carries the start of each period from one tick to
 * the next, within the JVM. The timer-management overrides follow the same rules as JDETimerBean,
 * but the bean reports kDeferred instead of kOnline.
 */
package norvora.util.invoke;

import norvora.util.exception.AppException;
import norvora.util.exception.SvrRemoteException;
import norvora.util.internal.NorvoraSessionBean;
import norvora.util.internal.HandleException;
import norvora.util.internal.SLMTagGenerator;
import norvora.util.reflection.ReflectionUtils;
import norvora.util.resources.Configuration;
import norvora.util.resources.Trace;
import norvora.util.timer.TimerTask;
import norvora.util.transaction.TimerInfo;
import norvora.util.transaction.TransactionInfo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;

import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Schedule;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TimerService;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

/**
 * Runs the SLM timer tick.
 * This uses the Schedule annotation to fire a weekly tick to update the SLM
 * license metrics.
 */
@Stateless(name = "SLMTimer", description = "Bean that updates license metrics.")
@Remote(TimerMethod.class)
@Local(TimerMethodLocal.class)
@TransactionManagement(TransactionManagementType.CONTAINER)
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class SLMTimerBean extends JDETimerBean implements TimerMethod,
    TimerMethodLocal {

  /**
   * The last time the timer was run. For the first run this will be the time
   * of the server starting.
   */
  private static Date stLastStartTime = new Date();

  /**
   * Main tick for the bean. Configured to run once a week on a Sunday at 3:00
   */
  @Schedule(dayOfWeek = "Sun", hour = "3", persistent = false)
  public void slmTick() {

    // The property defaults to false, so the tick runs unless it is set to true. An early return
    // leaves stLastStartTime unchanged, so the next enabled tick covers the whole gap since the
    // last recorded time.
    final boolean isDisabled = Configuration.getBooleanProperty("norvora.license.metric.logger.disabled",
        false);

    if (isDisabled) {
      return;
    }

    Class<?> longWrapper = null;

    try {
      // The class is resolved by name at run time. If it is missing, the exception is handed to
      // HandleException but nothing is thrown: longWrapper stays null, result stays 0, and a
      // metric of 0 is still recorded below.
      longWrapper = ReflectionUtils.getClass("norvora.util.internal.security.struct.LongWrapperStruct");
    } catch (final ClassNotFoundException e) {
      HandleException.getRemoteException(e);
    }

    int result = 0;

    if (longWrapper != null) {
      try {
        // The call result must be an instance of the loaded wrapper class. Otherwise the cast
        // throws, the catch leaves result at 0, and the tick still records it.
        final Object userCount = invoke("norvora.util.administration.intf.LicenseMetricAdmin.getUserCount", null);
        final Field value = longWrapper.getDeclaredField("value");
        // The long field value is narrowed to int, so only counts within int range pass through
        // unchanged.
        result = (int) value.getLong(longWrapper.cast(userCount));
      } catch (final Exception e) {
        HandleException.getRemoteException(e);
      }

    }

    final Date now = new Date();

    final SLMTagGenerator slm = SLMTagGenerator.getInstance();

    // The metric spans from the previous tick, or from class initialization on the first run, up
    // to now.
    slm.addMetric(result, stLastStartTime, now);

    // Advancing the shared static start time makes the next tick begin its period where this one
    // ended.
    stLastStartTime = now;

  }

  @Override
  protected TransactionInfo.TransactionType getTransactionType() {

    // This is the subclass's only behavioral difference from JDETimerBean in the timer-management
    // methods: kDeferred replaces kOnline.
    return TransactionInfo.TransactionType.kDeferred;

  }

  @Override
  public long startTask(final long initialDuration, final long interval,
      final TimerTask task) {

    final SessionContext context = getSessionContext();
    final TimerService timerService = context.getTimerService();

    // A positive interval repeats, and anything else fires once after initialDuration
    // milliseconds. The returned ID is the task's own taskID.
    if (interval > 0) {
      timerService.createTimer(initialDuration, interval, task);
    } else {
      timerService.createTimer(initialDuration, task);

    }

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      TimerInfo.kTimerLogger.debug("Timer " + task.taskID + " started on bean "
          + this);
    }

    return task.taskID;
  }

  @Override
  public long startTask(final long initialDuration, final TimerTask task) {

    // Interval 0 makes the timer one-shot.
    return startTask(initialDuration, 0, task);
  }

  @Override
  public long startTaskAtTime(final Date firstExpiration, final long interval,
      final TimerTask task) {

    final SessionContext context = getSessionContext();
    final TimerService timerService = context.getTimerService();

    // For a Date start, a positive interval repeats from firstExpiration, and any other value
    // gives a single expiry.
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

    // Delegates with interval 0, so the timer fires only at initialExpiration.
    return startTaskAtTime(initialExpiration, 0, task);

  }

  @Override
  public long[] getAllTimerIDs() throws SvrRemoteException {

    final SessionContext context = getSessionContext();
    final TimerService timerService = context.getTimerService();

    if (Trace.atLeast(Trace.kTraceVerbose)) {
      // The log text names JDETimerBean, even though it is written by this subclass.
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
      // A non-null name wins over timerID. An ID lookup returns a one-element or empty array,
      // never null.
      if (timerName != null) {
        return TimerInfo.getTimerDetails(timerService, timerName);
      } else {
        final TimerTask timerDetails = TimerInfo.getTimerDetails(timerService,
            timerID);
        TimerTask[] result;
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

      // When a name is given, cancellation is by name and timerID is unused.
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
      // Stops the timers of this bean's own TimerService through TimerInfo. AppException becomes
      // SvrRemoteException.
      TimerInfo.stopAllTimers(timerService);
    } catch (final AppException e) {
      throw HandleException.getRemoteException(e);
    }
  }
}
