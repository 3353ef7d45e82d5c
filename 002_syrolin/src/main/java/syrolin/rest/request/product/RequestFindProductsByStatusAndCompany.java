/*
 * Request pairing a Company with a ProductStatus as filter inputs; both fields start null and the
 * setters store the references as given, so an unset filter arrives as null.
 */
package syrolin.rest.request.product;

import syrolin.beans.Company;
import syrolin.beans.ProductStatus;
import syrolin.rest.request.Request;

public class RequestFindProductsByStatusAndCompany extends Request {
	private static final long serialVersionUID = 1L;
	
	private Company company;
	private ProductStatus status;

	public Company getCompany() {
		return company;
	}
	
	public void setCompany(Company company) {
		this.company = company;
	}
	
	public ProductStatus getStatus() {
		return status;
	}

	public void setStatus(ProductStatus status) {
		this.status = status;
	}
}
