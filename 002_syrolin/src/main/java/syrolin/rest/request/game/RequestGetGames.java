/*
 * Field-less request; nothing is sent beyond the type inherited from Request.
 */
package syrolin.rest.request.game;

import syrolin.rest.request.Request;

public class RequestGetGames extends Request {
	private static final long serialVersionUID = 1L;
}
