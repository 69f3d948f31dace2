package norvora.util.internal.deferredprocessing.intf;

import norvora.util.resources.Trace;
import norvora.util.transaction.TransactionInfo;

import java.util.Arrays;

/**
 * Stand-in for the application's deferred-processing engine, which this module does not hold: it
 * logs each message that it receives and the user it runs as.
 */
public final class DPQueueHandler {

  private DPQueueHandler() {
  }

  public static void handleDPEnactmentMessage(final String messageID, final String dpProcessName,
      final Long dpProcessInstanceDataID) {
    Trace.kTopLevelLogger.info("handleDPEnactmentMessage " + Arrays.asList(messageID,
        dpProcessName, dpProcessInstanceDataID) + " as " + TransactionInfo.getInfo().getUser());
  }

  public static void handleDPError(final String messageID, final String messageType,
      final String dpProcessName, final String dpProcessInstanceDataID, final String errorHandler) {
    Trace.kTopLevelLogger.info("handleDPError " + Arrays.asList(messageID, messageType,
        dpProcessName, dpProcessInstanceDataID, errorHandler) + " as "
        + TransactionInfo.getInfo().getUser());
  }
}
