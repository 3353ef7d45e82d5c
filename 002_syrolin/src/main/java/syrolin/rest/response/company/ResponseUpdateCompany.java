/*
 * Response with no payload; only ok and any failure fields supplied by an Issue are reported.
 */
package syrolin.rest.response.company;

import syrolin.rest.response.Response;

public class ResponseUpdateCompany extends Response {
	private static final long serialVersionUID = 1L;

	public ResponseUpdateCompany(){
	}
	
	public ResponseUpdateCompany(Issue issue) {
		super(issue);
	}
}
