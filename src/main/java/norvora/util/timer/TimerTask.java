package norvora.util.timer;

import java.io.Serializable;
import java.util.UUID;

/**
 * A timed task, kept as its timer's info: at each expiry methodName ("package.Class.method") runs
 * with the argument (none when null) as userID; a failure goes to the TimerCallback class named
 * errorHandlerName.
 */
public class TimerTask implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The low 64 bits of a random UUID with the sign bit cleared, so the ID is never negative.
   * Deserialization keeps the stored value and does not draw a new one.
   */
  public final long taskID = UUID.randomUUID().getLeastSignificantBits() & Long.MAX_VALUE;

  public final String name;

  public final String methodName;

  /**
   * Must be Serializable, because the task is stored as its timer's info.
   */
  public final Serializable argument;

  public final String userID;

  public final String errorHandlerName;

  public TimerTask(final String name, final String methodName, final Serializable argument,
      final String userID, final String errorHandlerName) {
    this.name = name;
    this.methodName = methodName;
    this.argument = argument;
    this.userID = userID;
    this.errorHandlerName = errorHandlerName;
  }
}
