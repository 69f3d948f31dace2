package norvora.util.timer;

/**
 * The error handler of a timed task, named in the task and created by TimerCallbackFactory.
 */
public interface TimerCallback {

  /**
   * exception is the failure of the task's run, and task is the task that failed.
   */
  void handleError(Exception exception, TimerTask task);
}
