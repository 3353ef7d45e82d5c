/*
 * Request with no fields; only its class distinguishes it from other requests.
 */
package syrolin.rest.request.product;

import syrolin.rest.request.Request;

public class RequestGetProducts extends Request {
	private static final long serialVersionUID = 1L;
}
