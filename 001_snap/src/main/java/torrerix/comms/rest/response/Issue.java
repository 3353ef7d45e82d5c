package torrerix.comms.rest.response;

/**
 * The sorts of issue a response can report.
 */
public enum Issue {

  /**
   * Nothing went wrong.
   */
  None

}
