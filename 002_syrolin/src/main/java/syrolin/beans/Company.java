package syrolin.beans;

import java.io.Serializable;

/**
 * A company, carried by the company responses and the product search by company.
 */
public class Company implements Serializable {
	private static final long serialVersionUID = 1L;
}
