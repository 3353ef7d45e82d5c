/*
 * Empty serializable base that every request class in this document extends.
 */
package syrolin.rest.request;

import java.io.Serializable;

public class Request implements Serializable 
{
	private static final long serialVersionUID = 1L;
	
}
