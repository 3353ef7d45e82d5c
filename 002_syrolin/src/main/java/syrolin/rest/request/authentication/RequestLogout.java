/*
 * Request with no fields; only its class distinguishes it from other requests.
 */
package syrolin.rest.request.authentication;

import syrolin.rest.request.Request;

public class RequestLogout extends Request {
	private static final long serialVersionUID = 1L;
}
