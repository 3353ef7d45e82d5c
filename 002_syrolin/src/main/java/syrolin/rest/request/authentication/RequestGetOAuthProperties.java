/*
 * Field-less request whose type alone identifies the call; serializability comes from Request.
 */
package syrolin.rest.request.authentication;

import syrolin.rest.request.Request;

public class RequestGetOAuthProperties extends Request {
	private static final long serialVersionUID = 1L;
}
