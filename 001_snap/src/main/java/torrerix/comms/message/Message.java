package torrerix.comms.message;

import java.io.Serializable;

/**
 * A base class for messages.
 */
public class Message implements Serializable {

  /**
   * Kept fixed so serialized messages stay readable across builds.
   */
  private static final long serialVersionUID = 1L;

}
