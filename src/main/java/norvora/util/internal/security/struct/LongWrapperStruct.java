package norvora.util.internal.security.struct;

import java.io.Serializable;

/**
 * A long value, as a server method returns it.
 */
public class LongWrapperStruct implements Serializable {

  private static final long serialVersionUID = 1L;

  public final long value;

  /**
   * Wraps the primitive so that a server method can return it as a serializable Object.
   */
  public LongWrapperStruct(final long value) {
    this.value = value;
  }
}
