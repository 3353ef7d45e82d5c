/*
 * Two permissions, each holding a description string that getDescription returns unchanged.
 */
package syrolin.beans;

public enum AppPermission{
	ADMIN("permission.admin"),
	USER("permission.portal");
	
	private String description;
	
	AppPermission(String aDescription){
		description=aDescription;
	}
	
	public String getDescription() {
		return description;
	}
}
