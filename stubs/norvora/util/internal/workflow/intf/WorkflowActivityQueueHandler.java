package norvora.util.internal.workflow.intf;

import norvora.util.resources.Trace;
import norvora.util.transaction.TransactionInfo;

import java.util.Arrays;

/**
 * Stand-in for the application's workflow activity engine, which this module does not hold: it
 * logs each message that it receives and the user it runs as.
 */
public final class WorkflowActivityQueueHandler {

  private WorkflowActivityQueueHandler() {
  }

  public static void handleActivityMessage(final String messageID, final Long activityInstanceID,
      final Long processInstanceID, final Long iterationID, final String action) {
    Trace.kTopLevelLogger.info("handleActivityMessage " + Arrays.asList(messageID,
        activityInstanceID, processInstanceID, iterationID, action) + " as "
        + TransactionInfo.getInfo().getUser());
  }
}
