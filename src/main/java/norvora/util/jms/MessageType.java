package norvora.util.jms;

/**
 * The JMS types that producers set on the messages of the queues.
 */
public final class MessageType {

  /** A message of the DPEnactment queue. */
  public static final String kDPEnactment = "DPEnactment";

  /** A message of the WorkflowEnactment queue. */
  public static final String kWorkflowEnactment = "WorkflowEnactment";

  /** A message of the WorkflowActivity queue. */
  public static final String kActivityExecution = "ActivityExecution";

  private MessageType() {
  }
}
