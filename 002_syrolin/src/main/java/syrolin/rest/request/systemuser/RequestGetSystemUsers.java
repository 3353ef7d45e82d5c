/*
 * Field-less request subtype whose class is the entire message content.
 */
package syrolin.rest.request.systemuser;

import syrolin.rest.request.Request;

public class RequestGetSystemUsers extends Request {
	private static final long serialVersionUID = 1L;
}
