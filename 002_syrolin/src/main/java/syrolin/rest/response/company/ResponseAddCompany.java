/*
 * Response returning a Company that stays null until set; passing an Issue such as
 * COMPANY_NOT_CREATED gives code 700 and ok false.
 */
package syrolin.rest.response.company;

import syrolin.beans.Company;
import syrolin.rest.response.Response;

public class ResponseAddCompany extends Response {
	private static final long serialVersionUID = 1L;
	
	private Company company;

	public ResponseAddCompany(){
	}
	
	public ResponseAddCompany(Issue issue){
		super(issue);
	}

	public Company getCompany(){
		return company;
	}
	
	public void setCompany(Company company){
		this.company = company;
	}
}
