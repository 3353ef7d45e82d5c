package torrerix.comms.rest.request;

import syrolin.rest.request.Request;

/**
 * A request telling the server that you are logging off.
 */
public class LogoffRequest extends Request {

  /**
   * Carries no fields; the request type alone conveys the logoff.
   */
  private static final long serialVersionUID = 1L;

}
