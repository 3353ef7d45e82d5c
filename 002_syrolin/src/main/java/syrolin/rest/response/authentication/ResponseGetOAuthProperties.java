/*
 * Response holding OAuthProperties. Built with no argument it is ok and the properties are set
 * afterwards; built with an Issue it reports that failure and the properties stay null unless set.
 */
package syrolin.rest.response.authentication;

import syrolin.beans.OAuthProperties;
import syrolin.rest.response.Response;

public class ResponseGetOAuthProperties extends Response {
	private static final long serialVersionUID = 1L;
	
	private OAuthProperties oAuthProperties;
	
	public ResponseGetOAuthProperties(){
	}
	
	public ResponseGetOAuthProperties(Issue issue) {
		super(issue);
	}
	
	public OAuthProperties getOAuthProperties(){
		return oAuthProperties;
	}
	
	public void setOAuthProperties(OAuthProperties oAuthProperties){
		this.oAuthProperties = oAuthProperties;
	}
}
