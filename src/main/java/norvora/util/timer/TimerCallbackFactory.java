package norvora.util.timer;

import norvora.util.reflection.ReflectionUtils;

import javax.ejb.EJBException;

/**
 * Creates the TimerCallback that a task names.
 */
public final class TimerCallbackFactory {

  private TimerCallbackFactory() {
  }

  /** The named callback, or null when no name is set. */
  public static TimerCallback newInstance(final String className) {
    // A null or empty name means no callback, not an error.
    if (className == null || className.isEmpty()) {
      return null;
    }
    try {
      // Creates a new instance on each call. The class needs a no-arg constructor, and a class
      // that is not a TimerCallback fails with ClassCastException.
      return (TimerCallback) ReflectionUtils.getClass(className).newInstance();
    } catch (final ReflectiveOperationException e) {
      // Reflection failures reach the caller unchecked.
      throw new EJBException(e);
    }
  }
}
