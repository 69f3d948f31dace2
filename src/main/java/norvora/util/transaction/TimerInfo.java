/*
 * Works only on a bean's timers whose info is a TimerTask: it lists their task IDs, looks tasks up
 * or cancels them by task name or by taskID, and keeps the timer firing on the current thread in a
 * ThreadLocal. The IDs used here are TimerTask.taskID values, not the container's own timer
 * handles.
 */
package norvora.util.transaction;

import norvora.util.exception.AppException;
import norvora.util.timer.TimerTask;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ejb.Timer;
import javax.ejb.TimerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works over those timers of a bean's TimerService whose info is a TimerTask.
 */
public final class TimerInfo {

  public static final Logger kTimerLogger = LoggerFactory.getLogger("norvora.timer");

  /**
   * Per thread, so timers firing at the same time on different threads each see only their own.
   */
  private static final ThreadLocal<Timer> kTlEJBTimer = new ThreadLocal<Timer>();

  private TimerInfo() {
  }

  private static List<Timer> getTimers(final TimerService timerService,
      final Predicate<TimerTask> which) {
    // Timers whose info is not a TimerTask are never returned, so the cancel methods and
    // stopAllTimers leave them alone.
    return timerService.getTimers().stream().filter(timer -> timer.getInfo() instanceof TimerTask
        && which.test((TimerTask) timer.getInfo())).collect(Collectors.toList());
  }

  public static long[] getAllTimerIDs(final TimerService timerService) throws AppException {
    return getTimers(timerService, task -> true).stream()
        .mapToLong(timer -> ((TimerTask) timer.getInfo()).taskID).toArray();
  }

  /** The IDs of the tasks of the bean whose timer is firing on this thread. */
  public static long[] getAllTimerIDs() throws AppException {
    // Needs a TransactionInfo with a context already set on this thread, as
    // NorvoraSessionBean.invoke sets it.
    return getAllTimerIDs(TransactionInfo.getInfo().getContext().getTimerService());
  }

  public static TimerTask[] getTimerDetails(final TimerService timerService, final String name)
  throws AppException {
    // name must be non-null; tasks whose own name is null never match.
    return getTimers(timerService, task -> name.equals(task.name)).stream()
        .map(timer -> (TimerTask) timer.getInfo()).toArray(TimerTask[]::new);
  }

  /** The task of the ID, or null. */
  public static TimerTask getTimerDetails(final TimerService timerService, final long timerID)
  throws AppException {
    // If several timers carry the same taskID, the first one found is returned.
    return getTimers(timerService, task -> task.taskID == timerID).stream()
        .map(timer -> (TimerTask) timer.getInfo()).findFirst().orElse(null);
  }

  public static void cancel(final TimerService timerService, final String name)
  throws AppException {
    // Cancels every task that shares the name, not just one.
    getTimers(timerService, task -> name.equals(task.name)).forEach(Timer::cancel);
  }

  public static void cancel(final TimerService timerService, final long timerID)
  throws AppException {
    getTimers(timerService, task -> task.taskID == timerID).forEach(Timer::cancel);
  }

  public static void stopAllTimers(final TimerService timerService) throws AppException {
    getTimers(timerService, task -> true).forEach(Timer::cancel);
  }

  /** Keeps the firing timer for this thread and returns its task. */
  public static TimerTask setTlEJBTimer(final Timer timer) {
    // Should be paired with clearTlEJBTimer on the same thread, so a pooled thread does not keep
    // the timer.
    kTlEJBTimer.set(timer);
    // Throws ClassCastException when the timer's info is not a TimerTask.
    return (TimerTask) timer.getInfo();
  }

  public static void clearTlEJBTimer() {
    kTlEJBTimer.remove();
  }
}
