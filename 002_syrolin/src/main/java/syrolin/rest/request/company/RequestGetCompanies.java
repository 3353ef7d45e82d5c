/*
 * Empty request subtype; the class itself is the whole message content.
 */
package syrolin.rest.request.company;

import syrolin.rest.request.Request;

public class RequestGetCompanies extends Request {
	private static final long serialVersionUID = 1L;
}
