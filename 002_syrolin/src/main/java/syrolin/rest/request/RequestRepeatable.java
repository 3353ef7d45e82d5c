/*
 * Request carrying a GUID that stays null until set; Response.Issue.REPEATABLE_MISSING_GUID names
 * its absence.
 */
package syrolin.rest.request;

public class RequestRepeatable extends Request 
{
	private static final long serialVersionUID = 1L;
	
	private String requestGuid = null;

	public String getRequestGuid() {
		return requestGuid;
	}
	public void setRequestGuid(String requestGuid) {
		this.requestGuid = requestGuid;
	} 	
}
