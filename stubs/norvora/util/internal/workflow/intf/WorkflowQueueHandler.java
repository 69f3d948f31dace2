package norvora.util.internal.workflow.intf;

import norvora.util.resources.Trace;
import norvora.util.transaction.TransactionInfo;

import java.util.Arrays;

/**
 * Stand-in for the application's workflow engine, which this module does not hold: it logs each
 * message that it receives and the user it runs as.
 */
public final class WorkflowQueueHandler {

  private WorkflowQueueHandler() {
  }

  public static void handleWorkflowEnactmentMessage(final String messageID,
      final String workflowProcessName, final Long workflowProcessInstanceID) {
    Trace.kTopLevelLogger.info("handleWorkflowEnactmentMessage " + Arrays.asList(messageID,
        workflowProcessName, workflowProcessInstanceID) + " as "
        + TransactionInfo.getInfo().getUser());
  }

  public static void handleWorkflowError(final String messageID, final String messageType,
      final String first, final String second, final String third, final String fourth,
      final String fifth) {
    Trace.kTopLevelLogger.info("handleWorkflowError " + Arrays.asList(messageID, messageType,
        first, second, third, fourth, fifth) + " as " + TransactionInfo.getInfo().getUser());
  }
}
