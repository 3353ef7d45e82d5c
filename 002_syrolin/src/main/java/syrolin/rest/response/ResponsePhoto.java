/*
 * Response carrying an optional Photo; the no-arg form starts ok with no photo, and the Issue form
 * starts failed.
 */
package syrolin.rest.response;

import syrolin.beans.Photo;

public class ResponsePhoto extends Response 
{
	private static final long serialVersionUID = 1L;
	
	private Photo photo;
	
	public ResponsePhoto(){
		
	}

	public ResponsePhoto(Issue issue) 
	{
		super(issue);
	}

	public Photo getPhoto() {
		return photo;
	}

	public void setPhoto(Photo photo) {
		this.photo = photo;
	}



	
}
