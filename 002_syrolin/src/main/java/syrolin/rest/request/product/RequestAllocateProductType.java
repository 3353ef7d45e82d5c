/*
 * Request carrying a product type code and a user email as plain strings; both default to null and
 * the setters store whatever is passed without checking it.
 */
package syrolin.rest.request.product;

import syrolin.rest.request.Request;

public class RequestAllocateProductType extends Request {
	private static final long serialVersionUID = 1L;
	private String productTypeCode;
	private String userEmail;
	
	public String getProductTypeCode() {
		return productTypeCode;
	}
	
	public void setProductTypeCode(String productTypeCode) {
		this.productTypeCode = productTypeCode;
	}
	
	public String getUserEmail() {
		return userEmail;
	}
	
	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}
}
