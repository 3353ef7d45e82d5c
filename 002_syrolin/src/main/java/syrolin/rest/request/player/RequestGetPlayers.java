/*
 * Request with no parameters, distinguished only by its class from other requests.
 */
package syrolin.rest.request.player;

import syrolin.rest.request.Request;

public class RequestGetPlayers extends Request {
	private static final long serialVersionUID = 1L;
}
