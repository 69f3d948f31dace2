package norvora.util.internal;

import norvora.util.resources.Configuration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Date;

/**
 * Records the licence metrics: a line a period in license-metrics.txt, in the directory that the
 * setting norvora.license.metric.dir names (the working directory by default).
 */
public final class SLMTagGenerator {

  private static final SLMTagGenerator kInstance = new SLMTagGenerator();

  private SLMTagGenerator() {
  }

  public static SLMTagGenerator getInstance() {
    return kInstance;
  }

  /** Records the user count for the period from start to end. */
  public synchronized void addMetric(final int userCount, final Date start, final Date end) {
    // The setting is read on each call, so a change applies from the next record.
    final Path directory = Paths.get(Configuration.getProperty("norvora.license.metric.dir", "."));
    try {
      // Creates missing parent directories and does nothing when they already exist.
      Files.createDirectories(directory);
      Files.write(directory.resolve("license-metrics.txt"), Collections.singletonList(
          start.toInstant() + " " + end.toInstant() + " users=" + userCount),
          StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (final IOException e) {
      // I/O failures reach the caller unchecked.
      throw new UncheckedIOException(e);
    }
  }
}
