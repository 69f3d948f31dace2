package norvora.util.internal.misc.intf;

import norvora.util.resources.Trace;
import norvora.util.transaction.TransactionInfo;

import java.util.Arrays;

/**
 * Stand-in for the application's cluster cache, which this module does not hold: it logs each
 * invalidation that it receives and the user it runs as.
 */
public final class ClusterSafeReloadCache {

  private ClusterSafeReloadCache() {
  }

  public static void handleCacheInvalidationMessage(final String cacheName,
      final Long cacheVersionNumber, final String invalidationScope) {
    Trace.kTopLevelLogger.info("handleCacheInvalidationMessage " + Arrays.asList(cacheName,
        cacheVersionNumber, invalidationScope) + " as " + TransactionInfo.getInfo().getUser());
  }
}
