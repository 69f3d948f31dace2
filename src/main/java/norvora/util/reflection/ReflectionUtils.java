package norvora.util.reflection;

/**
 * Loads classes that are named in strings.
 */
public final class ReflectionUtils {

  private ReflectionUtils() {
  }

  public static Class<?> getClass(final String className) throws ClassNotFoundException {
    // The context loader finds application classes from library code. The class is initialized
    // when loaded.
    return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
  }
}
