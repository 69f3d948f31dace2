/*
 * Gives locale names as strings, the server default being the JVM default Locale.
 */
package norvora.util.resources;

import java.util.Locale;

/**
 * Program locales.
 */
public final class ProgramLocale {

  private ProgramLocale() {
  }

  public static String getDefaultServerLocale() {
    return Locale.getDefault().toString();
  }
}
