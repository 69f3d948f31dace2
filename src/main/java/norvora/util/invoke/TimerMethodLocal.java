package norvora.util.invoke;

import norvora.util.exception.SvrRemoteException;
import norvora.util.timer.TimerTask;

import java.util.Date;

/**
 * Starts and looks after timed tasks: the local interface.
 */
public interface TimerMethodLocal {

  /**
   * The variants with an interval repeat the task; the others run it once.
   */
  long startTask(long initialDuration, long interval, TimerTask task);

  long startTask(long initialDuration, TimerTask task);

  long startTaskAtTime(Date firstExpiration, long interval, TimerTask task);

  long startTaskAtTime(Date initialExpiration, TimerTask task);

  /**
   * These are TimerTask taskIDs, the values that getTimerDetails and cancel take as timerID.
   */
  long[] getAllTimerIDs() throws SvrRemoteException;

  /** The tasks of timerName, or when it is null the task of timerID. */
  TimerTask[] getTimerDetails(String timerName, long timerID) throws SvrRemoteException;

  /** Cancels the tasks of timerName, or when it is null the task of timerID. */
  void cancel(String timerName, long timerID) throws SvrRemoteException;

  void stopAllTimers() throws SvrRemoteException;
}
